/*
 * Package-private Runnable whose run method returns at once and does nothing.
 */
package app.tasks;

class RunnableTask implements Runnable {
    @Override
    public void run() {
    }
}
