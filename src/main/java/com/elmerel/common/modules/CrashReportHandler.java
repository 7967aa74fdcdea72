/*
 * Handles uncaught exceptions for the app, and every path through it ends the process. In dev mode
 * it builds a long text report and logs it. The report covers the exception, language, user
 * details, the stack traces of the exception and its direct cause, and device and firmware fields.
 * It then hands the report to an ACTION_SEND intent. Otherwise it sends a short stack trace to
 * analytics and shows a toast. Both branches then call handleFatal, which reports the exception
 * and passes it to any previous handler. The finally block exits the process after all of this.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.R;
import app.config.AppConfig;

public class CrashReportHandler implements java.lang.Thread.UncaughtExceptionHandler {

    private Context context;
    /**
     * The handler that was in place before this one; it may be null, and handleFatal reports
     * differently in that case.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String supportEmail = "crash-reports@support.example";

    public CrashReportHandler(Context ctx, Thread.UncaughtExceptionHandler handler) {
        context = ctx;
        defaultHandler = handler;
    }

    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            // This array is reused for the cause's trace in dev mode.
            StackTraceElement[] arr = exception.getStackTrace();

            if (AppConfig.devMode) {
                StringBuffer report = new StringBuffer(exception.toString());
                report.append("-------------------------------\n");
                report.append("Language: ");
                report.append(AppConfig.localLanguage.name());
                report.append("-------------------------------\n");
                report.append("Sprint: 6");
                report.append("-------------------------------\n");
                report.append("Drop: 1");
                report.append("-------------------------------\n");
                // If user details cannot be read here, the exception falls to the catch below and
                // the report is never sent.
                report.append(ApplicationData.getInstance().getUserDetails().toString());
                report.append("--------- Stack trace ---------\n\n");
                for (int i = 0; i < arr.length; i++) {
                    report.append("    ");
                    report.append(arr[i].toString());
                    report.append("-------------------------------\n");
                }
                report.append("-------------------------------\n\n");

                // Append the cause and its stack trace as well
                report.append("--------- Cause ---------\n\n");
                // Only one level of cause is written; deeper causes are not walked.
                Throwable cause = exception.getCause();
                if (cause != null) {
                    report.append(cause.toString());
                    report.append("-------------------------------\n");
                    arr = cause.getStackTrace();
                    for (int i = 0; i < arr.length; i++) {
                        report.append("    ");
                        report.append(arr[i].toString());
                        report.append("-------------------------------\n");
                    }
                }
                report.append("-------------------------------\n");
                report.append("--------- Device ---------\n\n");
                report.append("Brand: ");
                report.append(Build.BRAND);
                report.append("-------------------------------\n");
                report.append("Device: ");
                report.append(Build.DEVICE);
                report.append("-------------------------------\n");
                report.append("Model: ");
                report.append(Build.MODEL);
                report.append("-------------------------------\n");
                report.append("Id: ");
                report.append(Build.ID);
                report.append("-------------------------------\n");
                report.append("Product: ");
                report.append(Build.PRODUCT);
                report.append("-------------------------------\n");
                report.append("-------------------------------\n");
                report.append("--------- Firmware ---------\n\n");
                report.append("SDK: ");
                report.append(Build.VERSION.SDK);
                report.append("-------------------------------\n");
                report.append("Release: ");
                report.append(Build.VERSION.RELEASE);
                report.append("-------------------------------\n");
                report.append("Incremental: ");
                report.append(Build.VERSION.INCREMENTAL);
                report.append("-------------------------------\n");
                report.append("-------------------------------\n");

                Log.e("Report ::", report.toString());
                // sendReportEmail swallows its own failures, so handleFatal still runs after it.
                sendReportEmail(report.toString());

                handleFatal(thread, exception);
            } else {
                // Release path: only the top-level exception and its frames are sent, with no
                // cause or device data.
                StringBuffer report = new StringBuffer(exception.toString());
                for (int i = 0; i < arr.length; i++) {
                    report.append("    ");
                    report.append(arr[i].toString());
                    report.append("-------------------------------\n");
                }

                AnalyticsTracker.sendEvent("Exception", exception.getMessage(), report.toString());

                android.widget.Toast.makeText(context, context.getResources().getString(R.string.unexpectedError), Toast.LENGTH_LONG).show();
                handleFatal(thread, exception);
            }
        } catch (final Exception e) {
            // Any failure while reporting logs the original crash, not the reporting error.
            Log.e("UncaughtException", "My UncaughtException ", exception);
        } finally {
            // Runs on every path, including after the default handler returns, so the process
            // always terminates here.
            System.exit(0);
        }
    }

    /**
     * With a previous handler, it sends the exception with a false final flag, sends a crash
     * report, then delegates. Without one, only the analytics call runs, with the flag set to
     * true.
     */
    private void handleFatal(Thread thread, Throwable exception) {
        if (defaultHandler != null) {
            AnalyticsTracker.sendException(context, exception, true, "Fatal", false);
            AnalyticsHelper.sendCrashReport();
            defaultHandler.uncaughtException(thread, exception);
        } else {
            AnalyticsTracker.sendException(context, exception, true, "Fatal", true);
        }
    }

    /**
     * Builds a send intent addressed to supportEmail, carrying the report as its body; any failure
     * to start it is ignored.
     */
    private void sendReportEmail(String content) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[] { supportEmail });
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                    "Android uncaughtException ");
            sendIntent.setType("plain/text");
            sendIntent.putExtra(Intent.EXTRA_TEXT, content);
            context.startActivity(sendIntent);
        } catch (Exception ex) {
            // ignore
        }
    }
}
