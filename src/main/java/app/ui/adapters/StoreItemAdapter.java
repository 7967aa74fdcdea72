/*
 * Builds a store list mixing section header strings with currency and premium item models,
 * choosing the row builder by each item's runtime type. Row backgrounds are computed once in the
 * constructor. Each header flips between white and light grey, and the rows under it share its
 * colour. Every builder inflates a fresh row and colours it by its position in rowColors.
 */
package app.ui.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmerel.common.models.PremiumItemModel;
import com.elmerel.common.models.PurchaseCurrencyItemModel;
import com.elmerel.common.utilities.Utilities;

import app.R;

import java.util.ArrayList;
import java.util.List;

public class StoreItemAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Each item is a String header, a PurchaseCurrencyItemModel or a PremiumItemModel; getView
     * returns null for any other type.
     */
    private List<Object> items;
    /**
     * One ARGB colour per item at the same index; it is not recomputed if items changes after
     * construction.
     */
    private List<Integer> rowColors;

    public StoreItemAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;

        computeRowColors();
    }

    /**
     * Example: [header, currency, currency, header, premium] gives grey, grey, grey, white, white,
     * since the starting white flips at the first header; rows before any header stay white.
     */
    private void computeRowColors() {
        rowColors = new ArrayList<Integer>();
        int currentColor = 0xFFFFFFFF;
        for (Object item : items) {
            // Every header starts a new section with the other background color
            if (item instanceof String) {
                currentColor = currentColor == 0xFFFFFFFF ? 0xFFF8F8F8 : 0xFFFFFFFF;
            }

            rowColors.add(currentColor);
        }
    }

    public View getCurrencyView(PurchaseCurrencyItemModel item, int position) {
        LayoutInflater li = LayoutInflater.from(context);
        View currencyRow = li.inflate(R.layout.purchase_currency_item, null);

        ImageView imgView = (ImageView) currencyRow.findViewById(R.id.currencyImage);
        TextView coins = (TextView) currencyRow.findViewById(R.id.currencyCoins);
        TextView btn = (TextView) currencyRow.findViewById(R.id.currencyButton);

        imgView.setImageResource(item.imageSrc);
        coins.setText(context.getString(R.string.coinsAmount, item.coins));
        btn.setText(item.btn);
        // Labels under 12 characters get a 15dp text size; longer ones keep the layout's size.
        if (item.btn.length() < 12)
        {
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        }

        currencyRow.setOnClickListener(item.onClickListener);
        currencyRow.setBackgroundColor(rowColors.get(position));

        Utilities.RippleHelper.applyRippleStyle(
                context, currencyRow, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);

        return currencyRow;
    }

    public View getPremiumView(PremiumItemModel item, int position) {
        LayoutInflater li = LayoutInflater.from(context);
        View premiumRow = li.inflate(R.layout.premium_item_row, null);

        TextView btn = (TextView) premiumRow.findViewById(R.id.premiumButton);

        btn.setText(item.btn);
        premiumRow.setOnClickListener(item.onClickListener);
        premiumRow.setBackgroundColor(rowColors.get(position));

        // Styles the bullet-list text with the premium bullet colour.
        Utilities.setBulletList((TextView) premiumRow.findViewById(R.id.premiumBulletList), context.getResources().getColor(R.color.premiumBullet));

        Utilities.RippleHelper.applyRippleStyle(
                context, premiumRow, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);

        return premiumRow;
    }

    public View getHeaderView(String item, int position) {
        LayoutInflater li = LayoutInflater.from(context);
        View headerRow = li.inflate(R.layout.store_category_header, null);

        TextView categoryHeader = (TextView) headerRow.findViewById(R.id.categoryHeader);

        categoryHeader.setText(item);
        // The header colour is set on the text view, not the whole row.
        categoryHeader.setBackgroundColor(rowColors.get(position));

        return headerRow;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    /**
     * convertView is ignored, so each call inflates a new row through the matching builder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);

        if (item instanceof String) {
            return getHeaderView((String) item, position);
        }

        if (item instanceof PurchaseCurrencyItemModel) {
            return getCurrencyView((PurchaseCurrencyItemModel) item, position);
        }

        if (item instanceof PremiumItemModel) {
            return getPremiumView((PremiumItemModel) item, position);
        }

        return null;
    }
}
