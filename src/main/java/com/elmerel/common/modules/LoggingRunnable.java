/*
 * Registers LoggingRunnable with GsonAdapterRegistry as a base type when the class loads, and
 * registers each instance's runtime class as its subtype whenever an instance is constructed.
 */
package com.elmerel.common.modules;

import com.elmerel.common.utilities.GsonAdapterRegistry;

public abstract class LoggingRunnable implements Runnable {
    static {
        GsonAdapterRegistry.registerBaseType(LoggingRunnable.class);
    }

    public LoggingRunnable() {registerClass();}
    synchronized private void registerClass(){
        // Runs on every construction, so the same subclass is registered again for each new
        // instance.
        GsonAdapterRegistry.registerSubType(this.getClass(), LoggingRunnable.class);
    }
}
