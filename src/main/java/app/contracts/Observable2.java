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

    /** True when the last load recorded an error; sources that keep no error never have one. */
    default boolean hasError() {
        return false;
    }

    /** The same test as hasError, under the name result callbacks ask for. */
    default boolean isFailed() {
        return hasError();
    }
}
