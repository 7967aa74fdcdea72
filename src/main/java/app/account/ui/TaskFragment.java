/*
 * Tracks background tasks (Observable2) in a retained fragment and hands their results to whatever
 * client the current activity provides. startTask registers the fragment as an observer and parks
 * the task in waitingTasks. onUpdate moves the task out when it reports: it delivers at once when
 * attached, and keeps the task in pendingTasks when detached or when retention is requested.
 * attachTask, called by a recreated activity, either delivers a pending result or confirms the
 * task is still running. Every delivery is posted to the main-thread handler, and the client
 * factory turns a task id into the Observer2 to notify.
 */
package app.account.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import app.config.AppConfig;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.contracts.Presenter;

import com.elmerel.common.activities.BaseFacebookActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskFragment extends Fragment implements Observer2 {

    /**
     * Tasks that have reported and await delivery or redelivery, keyed by the task's
     * getLastUpdated value.
     */
    private ConcurrentHashMap<Long, TaskHolder> pendingTasks = new ConcurrentHashMap<>();
    /**
     * Tasks that have started but not yet reported, under the same key.
     */
    private ConcurrentHashMap<Long, TaskHolder> waitingTasks = new ConcurrentHashMap<>();
    public BaseFacebookActivity.LoginState progressTracker = new BaseFacebookActivity.LoginState();

    private ConcurrentHashMap<Integer, Presenter> pendingResults = new ConcurrentHashMap<>();
    private ClientFactory clientFactory;
    private boolean isAttached;
    private boolean isDestroyed;
    private Handler mainHandler;

    @Override
    public synchronized void onUpdate(final Observable2 observable) {
        final TaskHolder holder = waitingTasks.remove(observable.getLastUpdated());
        if (holder == null)
            return;

        // Example: detached and not destroyed, with retainOnDestroy false, means no delivery now
        // and the holder kept in pendingTasks for attachTask. Attached with retainOnDestroy false
        // means it is delivered and not kept.
        if (isAttached || (holder.notifyWhenDestroyed && isDestroyed)) {
            holder.finished = true;
            // Requires clientFactory to be set, as startTask or attachTask do when given an
            // activity.
            deliverOnMainThread(clientFactory.createClient(this, observable.getLastUpdated()), observable);
        }

        // keep the task for later delivery unless it was already handled
        if ((isAttached || isDestroyed) && !holder.retainOnDestroy)
            return;

        pendingTasks.put(observable.getLastUpdated(), holder);
    }

    /**
     * Uses the handler created in onCreate, so onCreate must run before any delivery. The client
     * is unregistered from the task first; if removeObserver returns false, the runnable throws
     * instead of calling onUpdate.
     */
    private void deliverOnMainThread(final Observer2 client, final Observable2 task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // In dev mode, a null client or task throws with a message carrying the attach
                // state, the destroy state and the activity class.
                if (AppConfig.devMode) {
                    if (client == null) {
                        String act = getActivity() != null? getActivity().getClass().getName(): "getActivity()== null";
                        throw new RuntimeException("clientTask == null , taskId"+String.valueOf(task.getLastUpdated())+" isDetach "+String.valueOf(!isAttached)+" isDestroyed "+String.valueOf(isDestroyed)+" "+act);
                    }
                    if (task == null) {
                        String act = getActivity() != null? getActivity().getClass().getName(): "getActivity()== null";
                        throw new RuntimeException("task == null , isDetach "+String.valueOf(!isAttached)+" isDestroyed "+String.valueOf(isDestroyed)+" "+act);
                    }
                }

                if (client == null || !task.removeObserver(client))
                    throw new RuntimeException("checkIfClientIsAppropriate failure");

                client.onUpdate(task);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isAttached = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);
        // The no-argument Handler binds to the looper of the calling thread, here the one running
        // onCreate, and it survives configuration changes along with the retained fragment.
        mainHandler = new Handler();
    }

    /**
     * The task's getLastUpdated value at this moment becomes its key, and onUpdate looks it up by
     * the same value, so the two must match. cb runs synchronously while the fragment's lock is
     * held.
     */
    public synchronized void startTask(BaseFacebookActivity activity, final Observable2 task, boolean retainOnDestroy, boolean notifyWhenDestroyed, final Runnable cb) {
        if (activity != null)
            setClientFactory(activity.createResultProvider());

        task.addObserver(this);

        TaskHolder th = new TaskHolder(task, retainOnDestroy, notifyWhenDestroyed);
        waitingTasks.put(th.getLastUpdated(), th);

        cb.run();
    }

    /**
     * Returns true when a pending result was found or the task is still waiting; cb runs only in
     * the waiting case. Returns false when the id is unknown.
     */
    public synchronized boolean attachTask(BaseFacebookActivity activity, final long taskId, final Runnable cb) {
        if (activity != null)
            setClientFactory(activity.createResultProvider());

        if (tryDeliver(taskId)) {
            return true;
        }

        if (waitingTasks.containsKey(taskId)) {
            if (cb != null)
                cb.run();

            return true;
        }

        return false;
    }

    /**
     * Affects pendingTasks only; a task still in waitingTasks is kept.
     */
    public synchronized void removeTask(long taskId) {
        pendingTasks.remove(taskId);
    }

    public void setClientFactory(BaseFacebookActivity.ResultResolver clientFactory) {
        this.clientFactory = clientFactory;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true;

        // Posted so that it runs after onDestroy returns. It redelivers only finished tasks that
        // asked for notification when destroyed. Iterating a ConcurrentHashMap tolerates
        // tryDeliver removing entries during the loop.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for(Map.Entry<Long, TaskHolder> entry: pendingTasks.entrySet()) {
                    if (entry.getValue().notifyWhenDestroyed && entry.getValue().finished) {
                        tryDeliver(entry.getValue().getLastUpdated());
                    }
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    /**
     * A null client returns false and leaves the task pending. With no factory set, it returns
     * true without delivering. A retained task stays in pendingTasks after delivery, so it can be
     * delivered again.
     */
    private synchronized boolean tryDeliver(long taskId) {
        if (pendingTasks.containsKey(taskId)) {
            if (clientFactory != null) {
                Observer2 client = clientFactory.createClient(TaskFragment.this, taskId);
                if (client == null)
                    return false;

                TaskHolder holder = pendingTasks.get(taskId);
                deliverOnMainThread(client, holder.task);

                holder.finished = true;
                if (!holder.retainOnDestroy)
                    pendingTasks.remove(taskId);
            }
            return true;
        }

        return false;
    }

    /**
     * Removing the entry means each result can be taken only once.
     */
    public Presenter takePendingResult(int resultCode) {
        if (pendingResults == null)
            return null;
        return pendingResults.remove(resultCode);
    }

    public synchronized void putPendingResult(int resultCode, Presenter observable) {
        if (pendingResults == null)
            pendingResults = new ConcurrentHashMap<>();
        pendingResults.put(resultCode, observable);
    }

    /**
     * A null return from createClient means no receiver is available yet, which tryDeliver reports
     * as not delivered.
     */
    public interface ClientFactory {
        Observer2 createClient(TaskFragment taskFragment, long taskId);
    }

    /**
     * Holds a task together with its delivery flags. Each Observable2 method forwards to the
     * wrapped task, so getLastUpdated returns the task's key.
     */
    private class TaskHolder implements Observable2 {
        Observable2 task;
        boolean retainOnDestroy;
        /**
         * Set once a result has been handed to a client; onDestroy redelivers only holders with
         * this flag set.
         */
        boolean finished;
        boolean notifyWhenDestroyed;

        TaskHolder(Observable2 task, boolean retainOnDestroy, boolean notifyWhenDestroyed) {
            this.task = task;
            this.retainOnDestroy = retainOnDestroy;
            this.notifyWhenDestroyed = notifyWhenDestroyed;
        }

        @Override
        public void reload() {
            task.reload();
        }

        @Override
        public boolean isReady() {
            return task.isReady();
        }

        @Override
        public boolean isLoading() {
            return task.isLoading();
        }

        @Override
        public void addObserver(Observer2 observer2) {
            task.addObserver(observer2);
        }

        @Override
        public boolean removeObserver(Observer2 observer2) {
            return task.removeObserver(observer2);
        }

        @Override
        public boolean isEmpty() {
            return task.isEmpty();
        }

        @Override
        public long getLastUpdated() {
            return task.getLastUpdated();
        }

        @Override
        public Object getData() {
            return task.getData();
        }
    }
}
