/*
 * Shows a tip by id, with or without auto-dismiss, and dismisses or resets tips.
 */
package app.contracts;

public interface TipController {
    void dismiss2();
    void showTip(String tipId, boolean autoDismiss);
    void reset();
}
