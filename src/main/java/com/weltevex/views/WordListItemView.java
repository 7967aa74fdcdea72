/*
 * Binds one word-list row, with its title, lock indicator and action button, and decides what a
 * tap does. Each row is created with its lock state and model, and bind wires the row and the
 * action button to a single click handler. An open list is opened directly. A locked list leads to
 * a coin unlock dialog in Spanish, a premium prompt for free users, or a store purchase for the
 * other users. setScale resizes the whole row view.
 */
package com.weltevex.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.config.AppConfig;
import app.dialogs.MessageDialog;
import app.dialogs.PremiumPromptDialog;
import app.quiz2.WordListsLoader;
import app.R;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.InAppPurchaseHelper;
import com.elmerel.common.modules.TrackedClickListener;
import com.elmerel.common.utilities.Utilities;

public class WordListItemView {

    protected TextView countView = null;
    protected WordListsViewBinder owner;
    private boolean locked;
    protected TextView titleView;
    protected View actionButton = null;
    /**
     * Used by both the row and the action button, so either tap follows the same route.
     */
    protected View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Locked lists are unlocked with coins in Spanish, otherwise by premium or purchase
            if (!locked) {
                WordListsLoader.openList(model, context, owner);
            } else if (AppConfig.localLanguage == Language.Spanish) {
                showPurchaseDialog();
            } else if (Utilities.isFreeUser()) {
                // The premium and purchase branches cast context to Activity, so an unlocked
                // non-Spanish row needs an Activity context.
                PremiumPromptDialog dialog = new PremiumPromptDialog((Activity) context);
                dialog.show();
            } else {


                // The product ID is the configured prefix followed by the list ID, so list 12 is
                // bought as the prefix with 12 appended. The list opens only after the purchase
                // completes.
                InAppPurchaseHelper.getInstance().purchase((Activity) context, AppConfig.listPackagePrefix + model.ID,
                        false, new InAppPurchaseHelper.PurchaseCallback() {

                            @Override
                            public void onComplete() {
                                WordListsLoader.openList(model, context, owner);
                            }
                        });
            }
        }

    };
    protected WordListsMetaDataModel model;
    protected Context context;
    private View root;
    private View rowView;

    /**
     * root must contain listTitle, listActionButton, listCount and listRow, plus lockedIndicator
     * outside Spanish.
     */
    public WordListItemView(boolean isLocked, View view, WordListsMetaDataModel entry, Context context,
                            WordListsViewBinder owner) {
        this.owner = owner;
        this.model = entry;
        root = view;
        this.context = context;
        locked = isLocked;
        this.titleView = (TextView) root.findViewById(R.id.listTitle);
        this.actionButton = root.findViewById(R.id.listActionButton);
        this.countView = (TextView) root.findViewById(R.id.listCount);
        rowView=root.findViewById(R.id.listRow);

        // In Spanish the lock indicator is left as the layout defines it, and locked lists are
        // offered through the coin dialog instead.
        if (AppConfig.localLanguage != Language.Spanish) {
            root.findViewById(R.id.lockedIndicator).setVisibility(locked ? View.VISIBLE : View.GONE);
        }
        Utilities.RippleHelper.applyRippleStyle(context, actionButton,Utilities.RippleHelper.RippleStyle.BtnWithBackground);
    }

    /**
     * Shows a two-button dialog with an empty title. Its message holds the list name and the coin
     * cost taken from server settings. Both buttons report analytics under "Vocabulary Builder"
     * with the label type_category_order, so type A and order 3 gives "A_3".
     */
    private void showPurchaseDialog() {
        MessageDialog.ButtonAction[] dialogActions = new MessageDialog.ButtonAction[]{
                new MessageDialog.ButtonAction(new TrackedClickListener() {

                    @Override
                    public String getAction(View view) {
                        return "PurchaseLockedListBtnClick";
                    }

                    @Override
                    public String getCategory(View view) {
                        return "Vocabulary Builder";
                    }

                    @Override
                    public String getLabel(View view) {
                        return model.type + "_" + model.category_order;
                    }

                    @Override
                    public void onClick(View click) {
                        // Unlocking is handed to WordListsLoader along with the owner.
                        WordListsLoader.unlockList(model, context, owner);
                    }
                }, context.getString(R.string.unlockListButton), false, true),
                new MessageDialog.ButtonAction(new  TrackedClickListener() {

                    @Override
                    public String getAction(View view) {
                        return "ClosedPurchaseLockedListDialogClick";
                    }

                    @Override
                    public String getCategory(View view) {
                        return "Vocabulary Builder";
                    }

                    @Override
                    public String getLabel(View view) {
                        return model.type + "_" + model.category_order;
                    }

                    // Closing only records the tracked click.
                    @Override
                    public void onClick(View click) {
                    }
                }, context.getString(R.string.closeDialogButton))};
        Utilities.showMessageDialog(context, "", context.getString(R.string.unlockListMessage, model.getName(true),
                BritannicaAppliction.getInstance().serverSettings.Config_coins_to_unlock_list), true, dialogActions);
    }

    /**
     * Call this after construction to attach the click handlers and show the list name.
     */
    public void bind() {
        rowView.setOnClickListener(itemClickListener);
        actionButton.setOnClickListener(itemClickListener);
        titleView.setText(model.getName(true));
    }

    public void setAlpha(float alpha) {
    }

    /**
     * Scales both axes equally, so the row keeps its proportions.
     */
    public void setScale(float scale) {
        root.setScaleY(scale);
        root.setScaleX(scale);
    }
}
