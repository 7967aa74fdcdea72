/*
 * Builds a dialog whose views come from a pluggable DialogLayout: the constructor asks
 * createLayout for a layout, sets its resource as content, fills heading, title and message, then
 * hands each ButtonAction to the layout. Each button's listener is wrapped so the dialog dismisses
 * after the callback when the action asks for it. showLoading and showContent switch a shared
 * loading flag that also blocks the back key. show reports an optional analytics event, and
 * onStart/onStop together report how many seconds the dialog stayed visible.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.R;
import app.config.AppConfig;

import com.elmerel.common.models.Language;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

/**
 * Dialog with a title bar, message, and a set of buttons.
 */
public class MessageDialog extends Dialog {
    /**
     * Protected so subclass layouts can use it to inflate views and apply ripple styles.
     */
    protected Context context;
    private DialogLayout layout;
    /**
     * True between showLoading and showContent; read by the key listener to swallow the back key.
     */
    private boolean loading;

    /**
     * Set in onStart and subtracted in onStop to get the visible duration.
     */
    private long startTime;
    /**
     * The message, kept for the view-time report; a null message means no view-time event is sent.
     */
    private CharSequence label;
    private AnalyticsEvent analytics;

    /**
     * Creates a new message dialog.
     * @param context The context used to create the layout.
     * @param heading The text of a label shown at the top of the dialog box.
     * @param title The text of the title.
     * @param message The dialog message.
     * @param analyticsEvent The category and action values used when reporting dialog show to analytics tracking.
     * @param buttons Definitions of buttons to be shown, with their labels and click listeners.
     */
    public MessageDialog(Context context, String heading, CharSequence title, CharSequence message, AnalyticsEvent analyticsEvent, ButtonAction... buttons) {
        super(context);
        this.context = context;
        // The window feature must be requested before setContentView, so this has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Called from inside the constructor, so a subclass override runs before that subclass's
        // own field initializers have run.
        layout = createLayout();
        setContentView(layout.getLayoutResId());

        layout.setHeading(heading);
        layout.setTitleAndMessage(title, message);

        // A null array is allowed, which lets a subclass add its buttons itself after this
        // constructor returns.
        if (buttons != null) {
            addButtons(context, buttons);
        }

        setCanceledOnTouchOutside(false);

        label = message;
        analytics = analyticsEvent;

        // Disable back button while loading
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key only while loading; otherwise the key is
                // left to the default handling, which cancels the dialog.
                return (keyCode == KeyEvent.KEYCODE_BACK) && loading;
            }
        });
    }

    /**
     * Instantiate the layout to be used for this dialog.
     * @return DialogLayout instance.
     */
    protected DialogLayout createLayout() {
        return new ButtonLayout();
    }

    /**
     * Creates an instance of a message dialog.
     * @param context The context used to create the layout.
     * @param title The text of the title.
     * @param message The dialog message.
     * @param buttons Definitions of buttons to be shown, with their labels and click listeners.
     */
    public MessageDialog(Context context, CharSequence title, CharSequence message, ButtonAction... buttons) {
        // Delegates with no heading and no analytics event.
        this(context, (String)null, title, message, (AnalyticsEvent)null, buttons);
    }

    public MessageDialog(Context context, CharSequence title, CharSequence message, boolean inBackground, ButtonAction... buttons) {
        this(context, (String)null, title, message, (AnalyticsEvent)null, buttons);
    }

    /**
     * Reverses showLoading: hides the indicator and its text, re-enables every button in the
     * container and lets the back key work again.
     */
    public void showContent() {
        findViewById(R.id.loadingIndicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.loadingText).setVisibility(View.GONE);
        Utilities.setGroupEnabled((LinearLayout) findViewById(R.id.buttonContainer), true);
        loading = false;
    }

    protected void addButtons(Context context, ButtonAction... buttons) {
        final int count = buttons.length;
        // Reversal needs both settings version 5 and a layout that asks for it; ButtonLayout
        // returns false, so its buttons are always added in the given order.
        boolean reverseOrder = AppConfig.getSettingsVersion() == 5 && layout.reversesButtonOrder();
        for (int j = 0; j < count; j++) {
            // With three buttons and reversal on, the actions are taken as 2, 1, 0, while j still
            // goes 0, 1, 2, so the layout sees positions in adding order.
            final ButtonAction button = buttons[reverseOrder ? (count - 1 - j) : j];
            layout.addButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener may be null; it runs before dismiss, so it still sees the
                    // dialog showing.
                    if (button.listener != null) {
                        button.listener.onClick(v);
                    }
                    if (button.dismissesDialog) {
                        dismiss();
                    }
                }
            }, button.text, button.tag, button.enabled, button.primary, count, j);
        }
    }

    /**
     * Greys out every button and sets the flag that makes the back key do nothing until
     * showContent.
     */
    public void showLoading() {
        findViewById(R.id.loadingIndicator).setVisibility(View.VISIBLE);
        findViewById(R.id.loadingText).setVisibility(View.VISIBLE);
        Utilities.setGroupEnabled((LinearLayout) findViewById(R.id.buttonContainer), false);
        loading = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        if (label != null) {
            // The label is the class name plus at most the first 20 characters of the message, so
            // "Are you sure you want to quit?" becomes "Are you sure you wan"; the duration is
            // whole seconds by integer division, so 2500 ms reports 2.
            AnalyticsTracker.sendEvent("Dialogs", AnalyticsTracker.EventNames.dialogViewTime, getClass().getSimpleName() + ": " + label.toString().substring(0, Math.min(20, label.length())), (System.currentTimeMillis() - startTime) / 1000);
        }
        super.onStop();
    }

    @Override
    public void show() {
        super.show();
        if (analytics != null) {
            // Sent after super.show, and only when an AnalyticsEvent was given.
            AnalyticsTracker.sendEvent("Dialogs", analytics.category, analytics.action);
        }
    }

    /**
     * Category and action strings sent once each time the dialog is shown.
     */
    public static class AnalyticsEvent {
        private String category, action;

        public AnalyticsEvent(String category, String action) {
            this.category = category;
            this.action = action;
        }
    }

    /**
     * Describes one button; the two-argument constructor gives an enabled, non-primary button with
     * no tag that dismisses the dialog after its listener.
     */
    public static class ButtonAction {
        private CharSequence text;
        private View.OnClickListener listener;
        private boolean enabled;
        private Object tag;
        private boolean dismissesDialog;
        private boolean primary;

        public ButtonAction(View.OnClickListener listener, CharSequence text) {
            this(listener, text, true, false);
        }

        public ButtonAction(View.OnClickListener listener, CharSequence text, boolean enabled, Object tag, boolean dismissesDialog) {
            this(listener, text, enabled, tag, dismissesDialog, false);
        }

        public ButtonAction(View.OnClickListener listener, CharSequence text, boolean enabled, Object tag, boolean dismissesDialog, boolean primary) {
            this.text = text;
            this.listener = listener;
            this.enabled = enabled;
            this.tag = tag;
            this.dismissesDialog = dismissesDialog;
            this.primary = primary;
        }

        public ButtonAction(View.OnClickListener listener, CharSequence text, boolean enabled, boolean primary) {
            this(listener, text, enabled, null, true, primary);
        }
    }

    /**
     * Contract between the dialog and its views: the resource id is used for setContentView before
     * any other method is called, and addButton receives the total count and the index in adding
     * order.
     */
    public interface DialogLayout {
        void addButton(View.OnClickListener listener, CharSequence text, Object tag, boolean enabled, boolean buttonStyle, int parameterCount, int parameterIndex);
        boolean reversesButtonOrder();
        int getLayoutResId();
        void setTitleAndMessage(CharSequence title, CharSequence message);
        void setHeading(String heading);
    }

    /**
     * Shows a primary action in the fixed primaryButton view and inflates every other action into
     * buttonContainer.
     */
    private class ButtonLayout implements DialogLayout {
        /**
         * Holds the first inflated button, not the most recent one, since it is only set while
         * still null.
         */
        View lastButton;

        @Override
        public void addButton(View.OnClickListener listener, CharSequence text, Object tag, boolean enabled, boolean primary, int count, int i) {
            TextView button;
            if (primary) {
                button = ((TextView) findViewById(R.id.primaryButton));
                button.setVisibility(View.VISIBLE);
            } else {
                LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.buttonContainer);
                // Inflated with attachToRoot false so the layout params come from the container,
                // then added by hand.
                button = (TextView) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.button_layout, buttonContainer, false);
                buttonContainer.addView(button);

                if (lastButton == null) {
                    lastButton = button;
                }
            }

            // Once the last button is added and no primary button is shown, clear the margins of the first added button
            if (i == count - 1 && (lastButton != null) && (findViewById(R.id.primaryButton).getVisibility() != View.VISIBLE)) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lastButton.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                lastButton.setLayoutParams(params);
            }
            // Text is upper-cased except in Spanish, so text must not be null here.
            button.setText(AppConfig.localLanguage == Language.Spanish ? text : text.toString().toUpperCase());
            button.setTag(tag);
            button.setOnClickListener(listener);

            // Primary buttons get the filled ripple style, all others the style without
            // background.
            Utilities.RippleHelper.applyRippleStyle(context, button,
                    primary? Utilities.RippleHelper.RippleStyle.BtnWithBackground: Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);
        }

        @Override
        public boolean reversesButtonOrder() {
            return false;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.message_layout;
        }

        @Override
        public void setTitleAndMessage(CharSequence title, CharSequence message) {
            // A null or empty title leaves the title views hidden.
            if (title != null && !title.equals("")) {
                ((TextView)findViewById(R.id.titleView)).setText(title);
                TextView titleView = ((TextView)findViewById(R.id.titleView));
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
                findViewById(R.id.titleContainer).setVisibility(View.VISIBLE);
            }

            if (message != null && !message.equals("")) {
                TextView messageView = ((TextView)findViewById(R.id.messageView));
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void setHeading(String heading) {
            // Without a heading the title is centered; with one, the heading is shown and the
            // title container made visible.
            if (heading != null && !heading.equals("")) {
                TextView headingView = ((TextView) findViewById(R.id.headingView));
                headingView.setText(heading);
                headingView.setVisibility(View.VISIBLE);
                findViewById(R.id.titleContainer).setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(R.id.titleView)).setGravity(Gravity.CENTER);
            }
        }
    }
}
