/*
 * Shows word lists, mixing header rows and word-list rows in one list. getView uses each item's
 * isHeader flag to pick one of two holder-based builders. getItemViewType reports the same split,
 * so the list recycles header rows only as headers and list rows only as list rows. A list row
 * shows its name, icon, optional category and count, and for most types a progress bar and a
 * percent complete computed from TotalCorrectAnswer out of size.
 */
package app.adapters;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.R;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

import java.util.List;

public class WordListAdapter extends ArrayAdapter<WordListsMetaDataModel> {

    private boolean hideCount;
    private Context context;
    private int viewTypeCount;
    static final private class HeaderViewHolder {
        public TextView title;
    }

    static final private class WordListViewHolder {
        public TextView title;
        public TextView count;
        public TextView icon;

        public ProgressBar progressBar;
        public TextView category;
        public TextView percent;
    }


    private List<WordListsMetaDataModel> items = null;

    @SuppressWarnings("deprecation")
    public WordListAdapter(Context context,
            List<WordListsMetaDataModel> itemlist,
                           int viewTypeCount,
                           boolean hideCount,
                           boolean showHeader){
        // Rows never come from the resource id given to the base class, since getView below
        // inflates every layout itself.
        super(context,-999,itemlist);
        this.hideCount = hideCount;
        this.viewTypeCount = viewTypeCount;
        this.context = context;
        this.items = itemlist;
    }


    protected View getHeaderView(int position,
            View convertView,
            ViewGroup parent,
            WordListsMetaDataModel wlmd) {
        HeaderViewHolder vh = null;
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.wordlist_header, null);
            vh = new HeaderViewHolder();
            vh.title = (TextView) convertView.findViewById(R.id.category_title);
            convertView.setTag(vh);
        } else {
            vh = (HeaderViewHolder) convertView.getTag();
        }
        vh.title.setText(wlmd.getName(true));
        return convertView;
    }

    protected View getItemView(int position,
                               View convertView,
                               ViewGroup parent,
                               WordListsMetaDataModel wlmd) {
        WordListViewHolder vh = null;
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.wordlist_item, null);
            vh = new WordListViewHolder();

            vh.title = (TextView) convertView.findViewById(R.id.wordlist_item_title);
            vh.count = (TextView) convertView.findViewById(R.id.wordlist_item_count);
            vh.icon = (TextView) convertView.findViewById(R.id.icon);
            // looked up but not kept in the holder
            TextView iconAlt = (TextView) convertView.findViewById(R.id.wordlist_item_icon_alt);
            vh.progressBar = (ProgressBar) convertView.findViewById(R.id.wordlist_item_progress);
            vh.category = (TextView) convertView.findViewById(R.id.category_title);
            vh.percent = (TextView) convertView.findViewById(R.id.wordlist_item_percent);
            convertView.setTag(vh);
        } else {
            vh = (WordListViewHolder) convertView.getTag();
        }

        vh.title.setText(Html.fromHtml("<b>"+wlmd.getName(true)+"</b>"));

        vh.icon.setText(wlmd.icon);
        vh.progressBar.setMax(wlmd.size);
        vh.progressBar.setProgress(wlmd.TotalCorrectAnswer);
        // The category text is cleared first so a recycled row does not keep the previous list's
        // category; it is filled only when category_name is non-empty.
        vh.category.setText("");
        if(wlmd.category_name != null && !wlmd.category_name.equals("")) {
            vh.category.setVisibility(View.VISIBLE);
            vh.category.setText(wlmd.category_name);
        }

        // Lists of type user, lookups or problem show no progress bar or percent; every other type
        // shows the percent.
        if(wlmd.type.equals("user") ||
                wlmd.type.equals("lookups") ||
                wlmd.type.equals("problem")) {

            vh.progressBar.setVisibility(View.GONE);
            vh.percent.setVisibility(View.GONE);
        } else {
            String template = context.getResources().getString(R.string.x_percent_complete);


            int n = wlmd.TotalCorrectAnswer;
            int d = wlmd.size;
            int percentage = 0;
            // Both counts must be positive, which also keeps the division away from zero. With 7
            // correct out of 20, 7/20 = 0.35 gives 35; with 1 out of 3, 33.33 rounds to 33.
            if(n>0 && d>0){
                percentage = Math.round(((float)n/(float)d)*100f);
            }

            // Every X in the string resource is replaced by the number.
            template = template.replace("X", String.valueOf(percentage));
            vh.percent.setText(template);
            vh.progressBar.setVisibility(View.VISIBLE);
            vh.percent.setVisibility(View.VISIBLE);


        }

        // Checked after the type branch, so an empty list hides its bar even where that branch has
        // just shown it; the percent stays visible and reads 0.
        if(wlmd.size <= 0) {
            vh.progressBar.setVisibility(View.GONE);
        }

        // Shown as the size in parentheses, e.g. (20) for 20 items.
        if (!hideCount) {
            vh.count.setText("("+String.valueOf(wlmd.size)+")");
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows are type 0 and list rows type 1, so the viewTypeCount given to the
        // constructor must be at least 2 whenever a list row appears.
        return items.get(position).isHeader ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WordListsMetaDataModel wlmd = items.get(position);
        View view;

        try {
            // Any exception while building a row is logged, and the recycled view passed in is
            // returned in its place.
            view = wlmd.isHeader ? getHeaderView(position, convertView, parent, wlmd) : getItemView(position, convertView, parent, wlmd);
        } catch (Exception ex) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(),ex);
            Log.e("getView",Utilities.stackTraceString(ex));
            view = convertView;
        }
        return view;
    }
}
