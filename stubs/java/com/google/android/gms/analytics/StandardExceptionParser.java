// Stand-in for Google Analytics v4 (not served by any registry): only the members this app calls.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/** Turns an exception into a short description: its class, where it was thrown, and the thread. */
public class StandardExceptionParser {
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        if (t == null) {
            return threadName == null ? "" : "{" + threadName + "}";
        }
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace != null && trace.length > 0) {
            StackTraceElement top = trace[0];
            description.append(" (@").append(top.getClassName()).append(':')
                    .append(top.getMethodName()).append(':').append(top.getLineNumber()).append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }
}
