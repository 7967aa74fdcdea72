package app.contracts;

public interface Observable2 {
    boolean isLoading();
    void reload();
    Object getData();
    long getLastUpdated();
    boolean isEmpty();
    boolean isReady();

    void addObserver(Observer2 observer);
    boolean removeObserver(Observer2 observer);
}
