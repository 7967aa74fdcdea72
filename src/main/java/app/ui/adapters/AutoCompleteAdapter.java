/*
 * Builds search suggestions from an HTTP lookup and shows them as rows in two sections. On each
 * filter pass, WordsApiQueryProvider.runQuery calls fetchSuggestions. That method requests the
 * configured autocomplete URL with the query appended, returns the first JSON word list and keeps
 * the second in lastResults. runQuery writes both lists into a MatrixCursor and tags each row "l1"
 * or "l2". bindView reads that tag to choose a layout variant through SuggestionHolder.from, plus
 * a section title and colour that the constructor loads once into static fields shared by every
 * instance.
 */
package app.ui.adapters;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

import app.config.AppConfig;

import app.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteAdapter extends androidx.cursoradapter.widget.CursorAdapter {

    /**
     * The literal "null" marks a title not yet loaded; the first constructor call replaces it from
     * string resources, and later instances keep that first value.
     */
    private static String firstSectionTitle = "null";
    private static String secondSectionTitle = "null";

    /**
     * -999 marks a colour not yet read; once set from the first context's resources it is reused
     * by every later adapter.
     */
    private static int firstSectionColor = -999;
    private static int secondSectionColor = -999;

    private Context c;

    /**
     * Row layout: id, suggestion word, then the "l1"/"l2" section tag in the icon-2 column;
     * runQuery never assigns the fourth column, so it holds null.
     */
    private static String[] columns = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_ICON_2, SearchManager.SUGGEST_COLUMN_ICON_1 };

    private static final String TAG = "AutoCompleteAdapter";

    /**
     * Each adapter gets its own provider, so the lastQuery and lastResults state is kept per
     * adapter.
     */
    FilterQueryProvider original = new WordsApiQueryProvider();

    /**
     * index and none are not read; cursor is the initial data, and the false argument turns off
     * auto-requery.
     */
    public AutoCompleteAdapter(Context context, int index, String none, Cursor cursor) {
        super(context, cursor, false);

        c = context;

        if (firstSectionColor == -999)
            firstSectionColor = context.getResources().getColor(R.color.firstSectionLabel);
        if (secondSectionColor == -999)
            secondSectionColor = context.getResources().getColor(R.color.secondSectionLabel);

        if (firstSectionTitle == "null")
            firstSectionTitle = context.getResources().getString(R.string.firstSuggestionSection);
        if (secondSectionTitle == "null")
            secondSectionTitle = context.getResources().getString(R.string.secondSuggestionSection);

        // From here on, filtering this adapter calls runQuery on the provider to get each new
        // cursor.
        setFilterQueryProvider(original);
    }

    /**
     * lastQuery and lastResults are shared by both methods, and runQuery reads lastResults only
     * after fetchSuggestions has returned.
     */
    public static class WordsApiQueryProvider implements FilterQueryProvider
    {
        /**
         * The encoded query is appended directly to this string, so it must end where the query
         * belongs.
         */
        private String apiUrl = AppConfig.autocompleteUrl;

        /**
         * Results holds first-section words; ResultsL2 holds second-section words and is read only
         * when StatusL2 equals Success.
         */
        private String resultsKey = "Results";
        private String resultsL2Key = "ResultsL2";
        private String statusL2Key = "StatusL2";
        private String successValue = "Success";

        /**
         * Returns first-section words, or null on a URL, network or top-level JSON error. It also
         * sets lastResults to the second-section words (empty, or null when StatusL2 is missing or
         * an error occurs) and lastQuery to the processed query.
         */
        private ArrayList<String> fetchSuggestions(String query)
        {
            HttpURLConnection uc = null;

            // Spaces become underscores before encoding, e.g. "ice cream" is sent as "ice_cream".
            String processedQuery = query.replace(" ", "_");

            // Cleared first so that any early exit leaves runQuery with no stale second-section
            // words.
            lastResults = null;

            try {
                // An empty query skips the request and resets lastQuery, so the next typed
                // character is always fetched.
                if (Utilities.isNullOrEmpty(processedQuery))
                {
                    lastQuery = processedQuery;

                    lastResults = new ArrayList<String>();

                    return new ArrayList<String>();
                }

                // Skipped when there is no previous query, because substring(0, -1) would throw on
                // an empty string.
                if (lastQuery.length() != 0) {

                    // Nothing is fetched when the query only lost its last character
                    String lastQueryWithoutLast = lastQuery.substring(0, lastQuery.length() - 1);

                    // Example: lastQuery "cats" and new query "cat" match, so deleting a character
                    // clears the suggestions; "cab" does not match and is fetched.
                    if (lastQueryWithoutLast.equals(processedQuery)) {
                        lastQuery = processedQuery;

                        lastResults = new ArrayList<String>();

                        return new ArrayList<String>();
                    }
                }

                // Recorded before the request, so a failed fetch still counts as the last query
                // for the deletion check.
                lastQuery = processedQuery;

                StringBuilder url = new StringBuilder(apiUrl)
                        .append(Uri.encode(processedQuery));

                URL countryUrl = new URL(url.toString());
                uc = (HttpURLConnection) countryUrl.openConnection();

                // Reads the body with the platform default charset in 1024-char chunks until end
                // of stream.
                InputStreamReader in = new InputStreamReader(uc.getInputStream());
                StringBuilder sb = new StringBuilder();

                char[] buff = new char[1024];
                int read = 0;

                while ((read = in.read(buff)) != -1) {
                    sb.append(buff, 0, read);
                }

                try {
                    JSONObject json = new JSONObject(sb.toString());

                    // A missing or non-array Results throws here, and the outer handler makes the
                    // method return null.
                    JSONArray jContentArray = json.getJSONArray(resultsKey);

                    ArrayList<String> results = new ArrayList<String>(jContentArray.length());

                    // Errors past this point are caught inside, so the first-section words
                    // collected so far are still returned.
                    try {
                        for (int ii = 0; ii < jContentArray.length(); ii++) {
                            results.add(jContentArray.getString(ii));
                        }

                        // getString throws when StatusL2 is absent, which leaves lastResults null.
                        String statusL2 = json.getString(statusL2Key);

                        if (!Utilities.isNullOrNullString(statusL2) && statusL2.equals(successValue))
                        {
                            JSONArray jContentArrayL2 = json.getJSONArray(resultsL2Key);

                            lastResults = new ArrayList<String>(jContentArrayL2.length());

                            for (int ii = 0; ii < jContentArrayL2.length(); ii++)
                            {
                                lastResults.add(jContentArrayL2.getString(ii));
                            }
                        }
                        else
                        {
                            // Any status other than Success leaves the second section empty.
                            lastResults = new ArrayList<String>();
                        }
                    }
                    catch (JSONException je) {
                        Log.e(TAG, "[autocomplete]Cannot process JSON results", je);
                    }

                    return results;
                }
                catch (JSONException e) {
                    Log.e(TAG, "[autocomplete]Cannot process JSON results", e);
                }
            }
            catch (MalformedURLException mue) {
                Log.e(TAG, "[autocomplete]Error processing Words API URL", mue);
                return null;
            }
            catch (IOException ioe) {
                Log.e(TAG, "[autocomplete]Error connecting to Words API", ioe);
                return null;
            }
            finally {
                if (uc != null) {
                    uc.disconnect();
                }
            }

            // Reached only when the top-level JSON parse fails.
            return null;
        }

        private ArrayList<String> lastResults;

        /**
         * Adds "l1" rows for first-section words, then "l2" rows for lastResults, with ids
         * counting across both. Example: Results ["cat","cap"] and ResultsL2 ["gato"] give
         * (0,cat,l1), (1,cap,l1), (2,gato,l2). A null query, or two empty or missing lists, yields
         * an empty cursor.
         */
        @Override
        public Cursor runQuery(CharSequence query) {
            MatrixCursor cursor = new MatrixCursor(columns);

            try {

                if (query != null) {
                    ArrayList<String> words = fetchSuggestions(query.toString());

                    int ii = 0;

                    if ((words != null && !words.isEmpty()) || (lastResults != null && !lastResults.isEmpty())) {
                        // One array is reused for every row, with slots 0 to 2 overwritten before
                        // each addRow.
                        String[] tmp = new String[4];

                        for (String word : words) {
                            tmp[0] = Integer.toString(ii);
                            tmp[1] = word;
                            tmp[2] = "l1";

                            cursor.addRow(tmp);

                            ii++;
                        }

                        if (lastResults != null && !lastResults.isEmpty()) {

                            for (String word : lastResults) {
                                tmp[0] = Integer.toString(ii);
                                tmp[1] = word;
                                tmp[2] = "l2";

                                cursor.addRow(tmp);

                                ii++;
                            }

                            words.addAll(lastResults);
                        }
                    }
                    else {
                        // No suggestions: the empty cursor is returned
                        return cursor;
                    }
                }
            }
            catch (Exception e) {
                // Failures go to analytics and the log; rows added before the failure stay in the
                // returned cursor.
                AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);

                Log.e(TAG, "[runQueryOnBackgroundThread]" + e.toString());
            }

            return cursor;
        }


        private String lastQuery = "";
    }

    /**
     * Caches a suggestion row's icon and one of two title/text view pairs.
     */
    public static class SuggestionHolder
    {
        public ImageView icon;
        public TextView title;
        public com.elmerel.common.models.SpecialCharsTextView text;

        /**
         * from never assigns this, so it stays 0; only a request for type 0 gets a cached holder
         * back without a new lookup.
         */
        private int viewType = 0;

        /**
         * Uses existingHolder, else the view's tag, else a new holder. It then finds the views for
         * the requested type, hides the other pair and tints the icon. A new holder is stored as
         * the tag only when no existingHolder was passed.
         */
        public static SuggestionHolder from(int type, View view, SuggestionHolder existingHolder)
        {
            SuggestionHolder holder = null;

            if (existingHolder != null)
            {
                holder = existingHolder;
            }
            else
            {
                holder = (SuggestionHolder) view.getTag();
            }

            if (holder != null)
            {
                if (holder.viewType == type)
                {
                    return holder;
                }
            }
            else
            {
                holder = new SuggestionHolder();
            }

            holder.icon = (ImageView) view.findViewById(R.id.suggestionIcon);

            // Type 3 shows the left-aligned pair of views and hides the other pair
            if (type == 3)
            {
                holder.title = (TextView) view.findViewById(R.id.suggestionTitleLeft);
                holder.text = (com.elmerel.common.models.SpecialCharsTextView) view.findViewById(R.id.suggestionTextLeft);

                ((TextView) view.findViewById(R.id.suggestionTitleAlt)).setVisibility(View.GONE);
                ((com.elmerel.common.models.SpecialCharsTextView) view.findViewById(R.id.suggestionTextAlt)).setVisibility(View.GONE);
            }
            else
            {
                // Every type other than 3 uses the Alt pair.
                holder.title = (TextView) view.findViewById(R.id.suggestionTitleAlt);
                holder.text = (com.elmerel.common.models.SpecialCharsTextView) view.findViewById(R.id.suggestionTextAlt);

                ((TextView) view.findViewById(R.id.suggestionTitleLeft)).setVisibility(View.GONE);
                ((com.elmerel.common.models.SpecialCharsTextView) view.findViewById(R.id.suggestionTextLeft)).setVisibility(View.GONE);
            }

            // Shown again because a recycled row may have had this pair hidden while bound to the
            // other type.
            holder.title.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.VISIBLE);

            if (existingHolder == null)
            {
                view.setTag(holder);
            }

            // Runs after the title view is chosen, so the icon matches the visible title's colour.
            holder.icon.setColorFilter(holder.title.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);

            return holder;
        }
    }

    /**
     * "l1" rows use type 3 and the first-section label; any other tag uses
     * AppConfig.localNonEnglishWordsGravity as the type and the second-section label.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        String sectionTitle = firstSectionTitle;
        int sectionColor = firstSectionColor;

        SuggestionHolder holder;

        if (cursor.getString(2).equals("l1"))
        {
            holder = SuggestionHolder.from(3, view, null);
        }
        else
        {
            holder = SuggestionHolder.from(AppConfig.localNonEnglishWordsGravity, view, null);

            sectionTitle = secondSectionTitle;
            sectionColor = secondSectionColor;
        }

        if (AppConfig.isNewDesign)
        {
            // The section label text and colour are written only in the new design.
            holder.text.setText(sectionTitle);
            holder.text.setTextColor(sectionColor);
        }

        holder.title.setText(cursor.getString(1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflates through the constructor's context; attachToRoot is false because the list
        // attaches the row itself.
        LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(R.layout.suggestion_item, parent, false);
    }
}
