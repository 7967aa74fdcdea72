/*
 * Sets up an AppCompat SearchView for an activity with searchable info, a hint, styling and a
 * suggestions adapter. Styling works through resource lookups and reflection on private icon
 * fields. Submitting a query or tapping a suggestion starts the dictionary activity through
 * startDictionarySearch. The constructor first registers this object as query listener, then
 * attachQueryListener replaces it with an anonymous listener with the same behaviour. The static
 * helpers can be called without an instance.
 */
package com.elmerel.common.modules;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.AppConfig;
import app.ui.adapters.AutoCompleteAdapter;

import java.lang.reflect.Field;

public class SearchViewHelper implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {
    static String logTag = "MySearchView";
    SearchView searchView;
    BaseActivity activity;
    CursorAdapter suggestionsAdapter;

    public SearchViewHelper(BaseActivity activity, SearchView searchView) {
        this.searchView = searchView;
        this.activity = activity;

           SearchManager searchManager =
                    (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            this.searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(activity.getComponentName()));

        activity.getResources().getDrawable(R.drawable.search_view_icon);
        this.searchView.setQueryHint(Html.fromHtml(activity.getString(R.string.search_hint)));
        this.searchView.setIconifiedByDefault(true);
        this.searchView.clearAnimation();
        this.searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        styleSearchPlate();
        setCloseIcon();
        setSearchIcon();

            // getSuggestionText reads the suggestion text from column 1 of this adapter's rows.
            suggestionsAdapter = new AutoCompleteAdapter(activity, R.layout.autocomplete_item, AppConfig.autocompleteUrl,null);

        this.searchView.setSuggestionsAdapter(suggestionsAdapter);

        this.searchView.setOnSuggestionListener(this);
        this.searchView.setOnQueryTextListener(this);

        // Must run after the setOnQueryTextListener call above, because SearchView keeps one query
        // listener and this registration replaces it.
        attachQueryListener();
    }

    /**
     * Returns true only when startActivity is reached without an exception. Any exception is
     * logged and yields false. The term goes both into ApplicationData and into the QUERY extra,
     * and caller is null for plain submits.
     */
    public static boolean startDictionarySearch(String searchTerm, View view, Context context, String caller) {
        boolean isStarted = false;
        try {
            if (view != null)
                view.clearFocus();

            Utilities.hideKeyboard(context);

            // The activity is resolved by class name; the boolean flag is passed to
            // Utilities.createIntentByName as shown.
            Intent intent = Utilities.createIntentByName(context, "com.elmerel.dictionary.activities.DictionaryActivity", true);
            intent.setAction(Intent.ACTION_SEARCH);
            ApplicationData.getInstance().currentDictionrySearch = searchTerm;

            // Only a BaseActivity context has its screen name stored before leaving.
            if (context instanceof BaseActivity)
                BaseActivity.storeScreenName((BaseActivity) context);

            context.startActivity(intent.putExtra(SearchManager.QUERY, searchTerm).putExtra("caller", caller));
            isStarted = true;
        } catch (Exception exception) {
            Log.e(logTag, "[CallDictionaryActivity] exception=" + exception.toString());
        }

        return isStarted;
    }

    public static boolean startDictionaryFromSuggestion(String suggestionText, View view, Context context) {
        return startDictionarySearch(suggestionText, view, context, "autocomplete");
    }

    private void styleSearchPlate() {
        // Looks up the search view's ids by their qualified name. Either lookup may find no
        // view, which is why both null checks exist.
        int searchPlateId = searchView.getContext().getResources().getIdentifier(activity.getPackageName() + ":id/search_plate", null, null);

        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate!=null)
        {
            int searchTextId =
                    searchPlate.getContext().getResources().getIdentifier(activity.getPackageName() + ":id/search_src_text", null, null);
            // -1 is the ARGB value 0xFFFFFFFF, opaque white.
            searchPlate.setBackgroundColor(-1);
            TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
            if (searchText!=null) {
                int color = activity.getResources().getColor(R.color.search_text_color);
                searchText.setTextColor(color);
                searchText.setPadding(5, 0, 5, 0);
            }
        }
    }

    private void setCloseIcon() {
        try {
            // Reads the private close button field. If the field is absent or the cast fails, the
            // exception is logged and the icon keeps its default look.
            Field field = SearchView.class.getDeclaredField("mCloseButton");
            field.setAccessible(true);
            ImageView imageView = (ImageView) field.get(this.searchView);

            LinearLayout.LayoutParams onClickListener =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
            onClickListener.leftMargin = 0;

            imageView.setLayoutParams(onClickListener);
            imageView.setPadding(5, 5, 12, 0);
            imageView.setImageResource(R.drawable.search_close_icon);
        } catch (Exception exception) {
            Log.e(logTag, "[SetSearchViewCloseIcon] exception=" + exception.toString());
        }
    }

    private void setSearchIcon() {
        try {
            // Same reflective approach as setCloseIcon, here applied to the private search button
            // field.
            Field field = SearchView.class.getDeclaredField("mSearchButton");
            field.setAccessible(true);
            ImageView imageView = (ImageView) field.get(this.searchView);

            LinearLayout.LayoutParams onClickListener =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
            onClickListener.leftMargin = 0;

            imageView.setLayoutParams(onClickListener);
            imageView.setImageResource(R.drawable.search_button_icon);
        } catch (Exception exception) {
            Log.e(logTag, "[SetSearchViewSearchIcon] exception=" + exception.toString());
        }
    }

    /**
     * Returns the literal string "null" when the position is past the adapter's count or the item
     * is not a MatrixCursor. For example, with 5 rows, position 5 gives "null".
     */
    public static String getSuggestionText(int position, CursorAdapter sugCursorAdap) {
        String retTxt = "null";
        if (sugCursorAdap.getCount() > position) {
            Object item = sugCursorAdap.getItem(position);
            if (item instanceof MatrixCursor) {
                int txtPosition = 1;

                retTxt = ((MatrixCursor) item).getString(txtPosition);
            }
        }

        return retTxt;
    }


    private void  attachQueryListener()
    {
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Left-aligns a single letter or whitespace character and right-aligns everything
                // else. So "a" goes left, while "ab", "7", "." and the empty string go right.
                if (query.length() == 1 && query.matches("[a-zA-Z\\s]+\\.?")) {
                    searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    searchView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // This is the live submit handler; the caller extra is null.
                return startDictionarySearch(s, searchView, activity, null);
            }
        });
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Same rule as the anonymous listener, but only reached if this object is registered
        // again, since attachQueryListener replaces it.
        if (query.length() == 1 && query.matches("[a-zA-Z\\s]+\\.?")) {
            searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else {
            searchView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return startDictionarySearch(s, searchView, activity, null);
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Returning false leaves suggestion selection to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        boolean retValue = false;
        String suggestion = getSuggestionText(position, searchView.getSuggestionsAdapter());
        // "null" is the sentinel from getSuggestionText for no usable row; only real text starts a
        // search and consumes the click.
        if (suggestion != "null") {
            startDictionaryFromSuggestion(suggestion, searchView, activity);
            retValue = true;
        } else {
            retValue = false;
        }
        return retValue;
    }
}
