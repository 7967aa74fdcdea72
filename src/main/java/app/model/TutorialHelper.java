/*
 * Decides whether a tutorial row appears in an adapter-backed list and supplies its view. Two
 * preference keys drive it: a permanent hide flag set by the close button, and a counter kept
 * modulo 2 so that, until hidden, the tutorial appears on every second construction. setAdapter
 * must be called before the close button is tapped, because the tap refreshes that adapter.
 */
package app.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.elmerel.common.modules.SharedPrefsHelper;

import app.R;

public class TutorialHelper {
    public static String TUTORIAL_REQUEST_MOD = "TUTORIAL_REQUEST_MOD";
    public static String SHOULD_HIDE_TUTORIAL = "SHOULD_HIDE_TUTORIAL";

    private boolean _ShouldShow = true;
    private Context _Context;
    private View _Layout;
    private BaseAdapter _Adapter;

    public TutorialHelper(Context context) {
        _Context = context;

        // Once hidden for good, no layout is inflated and the counter is not advanced.
        if (SharedPrefsHelper.getBooleanOrDefault(SHOULD_HIDE_TUTORIAL, false)) {
            _ShouldShow = false;
            return;
        }

        //each second request should not show tutorial
        int requestsNumberMOD2 = (SharedPrefsHelper.getIntOrDefault(TUTORIAL_REQUEST_MOD, 0 ) + 1) % 2;
        // A stored 0 becomes 1, which hides; a stored 1 becomes 0, which shows. So the first
        // construction after a fresh install hides and the second shows.
        SharedPrefsHelper.putInt(TUTORIAL_REQUEST_MOD, requestsNumberMOD2 );

        if ( requestsNumberMOD2 == 1) {
            _ShouldShow = false;
        } else {
            _Layout = LayoutInflater.from(context).inflate(R.layout.tutorial_item, null);
            View closeButton = _Layout.findViewById(R.id.tutorial_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the flag and notifying the adapter makes the list ask getView
                    // again, which now returns the blank placeholder. The flag is then persisted
                    // so later constructions skip the tutorial.
                    _ShouldShow = false;
                    _Adapter.notifyDataSetChanged();
                    SharedPrefsHelper.putBoolean(SHOULD_HIDE_TUTORIAL, true);
                }
            });
        }
    }

    public View getView() {
        if (_ShouldShow) {
            return _Layout;
        } else {
            // A new empty View is returned when hidden, so the adapter never receives null.
            return new View(_Context);
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        _Adapter = adapter;
    }

    public boolean shouldShow() {
        return _ShouldShow;
    }
}
