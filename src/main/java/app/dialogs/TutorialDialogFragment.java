/*
 * Shows a tutorial in a ViewPager, with Next and Back buttons that move through pages 0 to 2. The
 * page field is updated both by swipes and by button taps; each button's tag, +1 or -1, is added
 * to it, and reaching 3 closes the dialog. updateNavigation keeps the button label and the Back
 * button's visibility in step with the current page. Loading, each button step and the close are
 * reported to analytics, and the close event tells finishing from leaving early.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import app.R;
import app.ui.adapters.MainPagerAdapter;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

import java.util.Arrays;

public class TutorialDialogFragment extends DialogFragment {
    private TextView nextButton, backButton;
    private View rootView;
    /**
     * Stays between 0 and 2 while the tutorial is visible; it is 3 only at the moment Finish
     * closes it.
     */
    private int page = 0;
    private ViewPager pager;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            // The pager has already moved, so navigation is updated without calling setCurrentItem
            // again.
            page = position;
            updateNavigation(false);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    View.OnClickListener navListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On page 2 the label reads Finish; a tap adds 1, giving 3, which dismisses the dialog
            // and is reported as closeClick.
            page += (int)v.getTag();
            if (page == 3) {
                dismiss();
            } else {
                AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dialogs, AnalyticsTracker.EventNames.tutorialEvent, ((int)v.getTag() == 1) ? AnalyticsTracker.ActionNames.nextClick : AnalyticsTracker.ActionNames.backClick);
                updateNavigation(true);
            }
        }
    };

    private void updateNavigation(boolean navigate) {
        // Index 2 is treated as the last page, where Next becomes Finish.
        nextButton.setText((page == 2) ? R.string.finishLabel : R.string.nextLabel);
        backButton.setVisibility((page == 0) ? View.GONE : View.VISIBLE);
        // False for swipes, so the pager is moved only for button taps.
        if (navigate) {
            pager.setCurrentItem(page);
        }
    }

    @Override
    public void dismiss() {
        // Every dismissal passes here; any page below 3 is reported as closing before the last
        // screen.
        AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dialogs, AnalyticsTracker.EventNames.tutorialEvent, (page >= 3) ? AnalyticsTracker.ActionNames.closeClick : AnalyticsTracker.ActionNames.closeBeforeLastScreen);
        super.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.tutorial_layout, container);
        getDialog().setContentView(R.layout.tutorial_layout);
        nextButton = (TextView) rootView.findViewById(R.id.nextButton);
        backButton = (TextView) rootView.findViewById(R.id.backButton);

        nextButton.setOnClickListener(navListener);
        backButton.setOnClickListener(navListener);

        // The tags are stored as Integer objects and read back with a cast in navListener.
        nextButton.setTag(1);
        backButton.setTag(-1);

        pager = (ViewPager) rootView.findViewById(R.id.pager);

        Utilities.RippleHelper.applyRippleStyleToAll(getContext(), Arrays.asList(new View[]{nextButton, backButton}), Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);

        // Uses the child fragment manager because the pages are hosted inside this fragment.
        pager.setAdapter(new MainPagerAdapter(getChildFragmentManager()));
        pager.setOnPageChangeListener(pageChangeListener);

        return rootView;
    }

    public void showInActivity(BaseActivity activity) {
        // Shown with a fragment transaction under the tag "dialog"; the load event is sent right
        // after.
        super.show(activity.getSupportFragmentManager().beginTransaction(), "dialog");
        AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dialogs, AnalyticsTracker.EventNames.tutorialEvent, AnalyticsTracker.ActionNames.load);
    }
}
