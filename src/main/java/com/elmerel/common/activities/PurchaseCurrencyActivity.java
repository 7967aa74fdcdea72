/*
 * Shows currency packs for purchase, built by a PurchaseCurrencyController that receives the
 * intent's word and previous-screen extras. onCreate starts the controller with a callback that
 * fills the list from buildItems, runs the prepared slide-in animation and hides the progress
 * view. Activity results go to the controller first. Opening and closing the screen are each
 * reported to analytics with the previous screen and the current balance.
 */
package com.elmerel.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.ViewAnimationBuilder;

import app.R;
import app.ui.adapters.StoreItemAdapter;
import app.purchase.PurchaseCurrencyController;

public class PurchaseCurrencyActivity extends BaseActivity {

    private PurchaseCurrencyController controller;
    private ListView listView;
    private String previousScreen;

    @Override
    protected void onLoadComplete() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The controller gets first claim on each result; only results it returns false for reach
        // the base class. It exists only after onCreate has run.
        if (!controller.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_currency);

        listView = (ListView) findViewById(R.id.purchase_list);
        previousScreen = getIntent().getStringExtra("EXTRA_PREVIOUS_SCREEN");

        controller = new PurchaseCurrencyController(this, getIntent().getStringExtra("EXTRA_WORD"), previousScreen);

        // The list is registered for animation before the controller starts, so the callback only
        // has to start it.
        final ViewAnimationBuilder animation = new ViewAnimationBuilder(0, 500, 0, getContentChild());
        animation.addView(listView, ViewAnimationBuilder.AnimationDirection.Bottom);
        controller.start(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(new StoreItemAdapter(PurchaseCurrencyActivity.this, controller.buildItems()));
                animation.startAnimations();

                findViewById(R.id.purchase_progress).setVisibility(View.GONE);
            }
        });

        AnalyticsTracker.sendEvent("VirtualCurrency", "PurchaseScreenOpened", previousScreen, DataRefresher.getInstance().getBalance());
    }

    @Override
    protected void onDestroy() {
        // Uses the same previousScreen label as the opening event, so the two can be paired.
        AnalyticsTracker.sendEvent("VirtualCurrency", "PurchaseScreenClosed", previousScreen, DataRefresher.getInstance().getBalance());
        super.onDestroy();
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.purchase_currency_title);
    }
}
