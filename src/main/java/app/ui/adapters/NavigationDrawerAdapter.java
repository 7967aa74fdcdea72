/*
 * Shows drawer entries from a list the adapter holds itself, not the ArrayAdapter's storage, so
 * getItem and getCount read that list. getView inflates a row once, caches its views in an
 * ItemHolder tag, and on every call sets the divider, icon text, title and icon colour for the
 * position.
 */
package app.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elmerel.common.models.NavigationDrawerItem;
import com.elmerel.common.models.SpecialCharsTextView;

import app.R;

import java.util.List;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem>
{
    public NavigationDrawerAdapter (Context context, List<NavigationDrawerItem> items)
    {
        // No items reach the superclass; changes to the list passed here are seen through the
        // overrides.
        super(context, R.layout.navigation_drawer_item);

        this.context = context;
        this.items = items;
    }

    private Context context;
    private List<NavigationDrawerItem> items;
    /**
     * Needs to be set before rows are first inflated, because getView divides it among the rows
     * only at inflation.
     */
    private int listHeight;
    /**
     * Holds the holder of the row most recently bound; it is reassigned on every getView call.
     */
    private ItemHolder currentHolder;

    @Override
    public NavigationDrawerItem getItem(int position)
    {
        return items.get(position);
    }

    public void setListHeight(int height)
    {
        listHeight = height;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        if (view == null)
        {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.navigation_drawer_item, parent, false);

            // Rows share the available height equally
            view.setMinimumHeight(listHeight / getCount());

            currentHolder = new ItemHolder();

            currentHolder.iconTitle = (TextView) view.findViewById(R.id.drawerItemTitle);
            currentHolder.iconText = (SpecialCharsTextView) view.findViewById(R.id.drawerItemIconText);
            // Saved before any recolouring so a recycled, non-emphasised row can return to the
            // layout's colours.
            currentHolder.defaultIconTextColors = currentHolder.iconText.getTextColors();
            currentHolder.divider = view.findViewById(R.id.drawerItemDivider);

            view.setTag(currentHolder);
        }
        else
        {
            currentHolder = (ItemHolder) view.getTag();
        }

        // The last row has no divider below it.
        currentHolder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

        NavigationDrawerItem item = getItem(position);

        currentHolder.iconText.setText(item.IconText);
        currentHolder.iconTitle.setText(item.IconTitle);

        if (item.IsEmphasized)
        {
            currentHolder.iconText.setTextColor(ContextCompat.getColor(context, R.color.emphasizedIconText));
        }
        else
        {
            currentHolder.iconText.setTextColor(currentHolder.defaultIconTextColors);
        }

        return view;
    }

    private static class ItemHolder
    {
        public TextView iconTitle;
        public SpecialCharsTextView iconText;
        public ColorStateList defaultIconTextColors;
        public View divider;
    }
}
