package com.elmerel.common.models;

import android.view.View;

/**
 * The premium row of the store list: the button text (the price) and its click listener.
 */
public class PremiumItemModel {
    public String btn;
    public View.OnClickListener onClickListener;

    public PremiumItemModel(String btn, View.OnClickListener onClickListener) {
        this.btn = btn;
        this.onClickListener = onClickListener;
    }
}
