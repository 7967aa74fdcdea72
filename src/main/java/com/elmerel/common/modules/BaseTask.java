package com.elmerel.common.modules;

/**
 * A unit of work that can be run again later, for example queued with
 * Utilities.addPendingRunnable until the connection is back. Subclasses implement run().
 */
public abstract class BaseTask implements Runnable {
}
