/*
 * Fills a list of quiz items, one row per QuizItemModel, each row driven by a QuizItemView (or a
 * QuizItemScreen when useAlternateHolder is set) stored as the row's tag. getView inflates
 * layoutRes and wires the child views into a new holder only when no tagged row can be recycled.
 * It then binds and refreshes the current item on every call. onVisibleRangeChanged, the scroll
 * callback, walks the rows on screen and asks each holder's presenter to resume its view.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.R;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.modules.BaseFragment;
import com.weltevex.views.WordListController;
import com.weltevex.views.QuizItemScreen;
import com.weltevex.views.QuizItemView;

import java.util.List;

public class QuizListAdapter extends BaseAdapter implements WordListController.ScrollListener.ScrollCallback
{
    private Context context;
    private List<QuizItemModel> items = null;
    private int layoutRes;
    private boolean useAlternateHolder;
    private BaseFragment listener = null;
    private QuizListItemsModel listModel;

    public QuizListAdapter(Context context,
                           int layoutRes,
                           List<QuizItemModel> items,
                           boolean useAlternateHolder,
                           QuizListItemsModel listModel)
    {
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = items;
        this.useAlternateHolder = useAlternateHolder;
        this.listener = null;
        this.listModel = listModel;
    }

    /**
     * Reads listModel.ListDictionaryItem directly, with no copy, so the rows are that list itself.
     */
    public QuizListAdapter(Context context,
                           int layoutRes,
                           QuizListItemsModel listModel){
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = listModel.ListDictionaryItem;
        this.useAlternateHolder = false;
        this.listener = null;
        this.listModel = listModel;
    }
    /**
     * Same as the three-argument constructor, and also passes listener to every QuizItemView this
     * adapter creates.
     */
    public QuizListAdapter(Context context,
                           int layoutRes,
                           QuizListItemsModel listModel,
                           BaseFragment listener)
    {
        this(context, layoutRes, listModel);
        this.listener = listener;
    }

    @Override
    public void onVisibleRangeChanged(AbsListView view, int fv, int lv) {
        // Child indexes start at zero for the first visible row, so position i maps to child i-fv.
        // With fv 10 and lv 14, children 0 to 4 are visited.
        for(int i = fv; i <= lv; i++) {
            View row = view.getChildAt(i-fv);
            if(row == null) {
                // ここでrowがnullになる。
                Log.d("chaim8", "row== null "+String.valueOf(i));
                continue;
            }
            Object temp = row.getTag();
            // Only rows tagged with a QuizItemView holder are resumed. Untagged rows, such as the
            // plain View returned past the end of items, are passed over.
            if(temp != null){

                if(temp instanceof QuizItemView){
                    QuizItemView item= (QuizItemView)temp;
                    if(item.getPresenter()==null){
                        Log.d("chaim8", "item.getController()== null");
                    }
                    item.getPresenter().onResumeView();

                }

            }
        }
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
        return 0;
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A position past the end of items gets an empty View with no tag. A later getView that
        // receives it as convertView inflates a fresh row instead of reusing it.
        if(position>= items.size()){
            return new View(this.context);
        }

        // loads next entry
        QuizItemModel qItem = items.get(position);

        QuizItemView item = null;
        View returnView = null;

        // Rows are recycled only through the tag: a row without one is never reused, and each
        // inflated row gets its own new holder.
        if(convertView==null || convertView.getTag()==null){

            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            returnView = inflater.inflate(layoutRes, parent,false);

            // QuizItemScreen takes the place of QuizItemView when useAlternateHolder is set; the
            // listener is passed only to QuizItemView.
            if(useAlternateHolder) {
                item = new QuizItemScreen(this.context,qItem, listModel.isPrivateList);
            } else {
                if(this.listener==null)
                    item = new QuizItemView(this.context,qItem, listModel.isPrivateList);
                else
                    item = new QuizItemView(this.context,qItem, listModel.isPrivateList,listener);
            }

            item.favoriteLabel = (SpecialCharsTextView)returnView.findViewById(R.id.favorite_label);
            item.phoneticView =  (SpecialCharsTextView)returnView.findViewById(R.id.phonetic);
            item.wordView = (TextView) returnView.findViewById(R.id.word);
            item.wordView.setTextColor(context.getResources().getColor(R.drawable.word_text_color));
            item.subtitleView = (TextView) returnView.findViewById(R.id.subtitle);
            item.subtitleView.setVisibility(View.VISIBLE);

            item.textView = (SpecialCharsTextView) returnView.findViewById(R.id.text);
            item.progressBar = (ProgressBar)returnView.findViewById(R.id.progress);

            item.sentenceView =   (SpecialCharsTextView)returnView.findViewById(R.id.sentence);

            item.subtitleView.setFocusable(false);

            item.extraButton= returnView.findViewById(R.id.extra_button);
            item.hintLabel = (TextView)returnView.findViewById(R.id.hint_label);
            item.hintLayout=(RelativeLayout)returnView.findViewById(R.id.hint_layout);
            item.hintHeader=(TextView)returnView.findViewById(R.id.hint_header);



            View autoExplainFrame = returnView.findViewById(R.id.auto_explain_frame);
            autoExplainFrame.setVisibility(View.GONE);
            // The tag ties the holder to the row, which both the recycle branch below and
            // onVisibleRangeChanged rely on.
            returnView.setTag(item);

        }
        else{
            item = (QuizItemView) convertView.getTag();
            returnView = convertView;
        }


        // Runs for fresh and recycled rows alike, so a recycled holder moves to the new position
        // and model before its content is redrawn.
        item.selectedId = position;
        item.bindModel(qItem);
        item.refreshContent();
        return returnView;

    }




}
