/*
 * Binds a plain word list row that is never locked, and the icon text gets the base
 * itemClickListener. For logged-in users, the list type decides whether an action button and a
 * size text show. An item with a positive max_length always gets a size text built from that
 * value.
 */
package com.weltevex.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.R;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.utilities.Utilities;

/**
 * ViewHolder class to hold and populate a list item View.
 *
 */
public class WordListItemHolder extends WordListItemView {

    private TextView sizeText;
    private TextView actionButton2;

    public WordListItemHolder(View convertView, WordListsMetaDataModel item, final Context context, WordListsViewBinder listView) {
        super(false, convertView, item, context, listView);

        TextView iconView = (TextView) convertView.findViewById(R.id.J);
        iconView.setText(item.icon);
        iconView.setOnClickListener(itemClickListener);

        sizeText = (TextView) convertView.findViewById(R.id.t2);

        actionButton2 = (TextView) convertView.findViewById(R.id.y3);

        // The action button starts hidden, and only logged-in users with a "user" list see it.
        // Clicking it logs the list name and opens a dialog.
        actionButton2.setVisibility(View.GONE);
        if (ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
            if ("user".equals(item.type)) {
                // User list
                actionButton2.setVisibility(View.VISIBLE);
                actionButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.sendEvent("MyZoneQuiz", AnalyticsTracker.EventNames.UserListAction, model.getName(false));
                        IntentNavigator.showDialog(WordListItemHolder.this.context);
                    }
                });
                Utilities.RippleHelper.applyRippleStyle(this.context, actionButton2, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);
                // The size text is shown here but given no text unless max_length sets one below.
                sizeText.setVisibility(View.VISIBLE);
            } else if ("lookups".equals(item.type)) {
                sizeText.setVisibility(View.VISIBLE);
                // A size of 12 formats the string with 12 and 30; "problem" lists use 200 in place
                // of 30.
                sizeText.setText(context.getString(R.string.Y0, item.size, 30));
            } else if ("problem".equals(item.type)) {
                sizeText.setVisibility(View.VISIBLE);
                sizeText.setText(context.getString(R.string.Y0, item.size, 200));
            } else {
                sizeText.setVisibility(View.GONE);
            }
        } else {
            sizeText.setVisibility(View.GONE);
        }

        // Runs last so it overrides any text set above, and it may fill a size text that stays
        // hidden.
        if (item.max_length > 0) {
            sizeText.setText(context.getString(R.string.Y0, item.size, item.max_length));
        }
    }
}
