package com.elmerel.common.models;

import android.view.View;

/**
 * A coin package row of the store list: image resource, coin amount, button text and listener.
 */
public class PurchaseCurrencyItemModel {
    public int imageSrc;
    public int coins;
    public String btn;
    public View.OnClickListener onClickListener;

    public PurchaseCurrencyItemModel(int imageSrc, int coins, String btn, View.OnClickListener onClickListener) {
        this.imageSrc = imageSrc;
        this.coins = coins;
        this.btn = btn;
        this.onClickListener = onClickListener;
    }
}
