/*
 * Makes a text view act as a share button for one word; bindListeners attaches this object for
 * both clicks and touches. A click sends an analytics event and starts a share intent whose URL
 * contains the trimmed, URL-encoded word and whose message contains the word. Touches give press
 * feedback by recoloring the text.
 */
package app.translation.english.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

import app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareWordListener implements View.OnClickListener, View.OnTouchListener {
    private String word;
    private Context context;
    private SpecialCharsTextView textView;
    private String screenName;

    public ShareWordListener(Context context, SpecialCharsTextView textView, String word, String screenName) {
        this.context = context;
        this.textView = textView;
        this.word= word;
        this.screenName = screenName;
    }

    public void bindListeners() {
        textView.setOnClickListener(this);
        textView.setOnTouchListener(this);
    }

    @Override
    public void onClick(View view) {
        AnalyticsTracker.sendEvent(screenName, "ShareWordAction", word);
        try {
            // URLEncoder turns spaces into "+", which is then replaced by "%20"; for example, "ice
            // cream" becomes "ice%20cream". A literal "+" in the word was already encoded as
            // "%2B", so the replace leaves it alone.
            context.startActivity(Utilities.createShareIntent(context.getString(R.string.share_url, URLEncoder.encode(word.trim(), "UTF-8").replace("+", "%20")), context.getString(R.string.share_message, word.trim())));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Press sets a fixed pressed color. Cancel restores share_word at once, while release
        // restores it one second later, so the pressed color stays visible while the share starts.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                ((TextView)view).setTextColor(-2039584);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                ((TextView)view).setTextColor(context.getResources().getColor(R.color.share_word));
                break;
            }
            case MotionEvent.ACTION_UP:
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(textView != null) {
                            textView.setTextColor(context.getResources().getColor(R.color.share_word));
                        }
                    }
                }, 1000);
                break;
            default:
                break;
        }
        // Returning false leaves the touch unconsumed, so the click listener still fires on
        // release.
        return false;
    }
}
