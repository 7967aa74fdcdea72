package com.elmerel.common.modules;

/**
 * A Runnable that can run again after a failure, queued with Utilities.addPendingRunnable or
 * Utilities.scheduleRetry and dropped with Utilities.cancelRetry. Subclasses implement run().
 */
public abstract class RetryRunnable implements Runnable {
}
