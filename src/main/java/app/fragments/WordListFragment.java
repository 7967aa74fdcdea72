/*
 * Shows one word list as a card, choosing the layout and item controller by kind: a private list,
 * a multiple-choice list, or any other list. onCreateView restores the model and position saved by
 * onSaveInstanceState, inflates the layout and builds the controller. onResume binds that
 * controller and setFadeProgress fades and scales it. Both need onCreateView or setWordList to
 * have set itemController first.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.R;
import app.util.WordListTypes;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.weltevex.activities.MyZoneActivity;
import com.weltevex.activities.WordListMetaDataActivity;
import com.weltevex.views.MultiChoiceResultView;
import com.weltevex.views.WordListCardView;
import com.weltevex.views.WordListItemHolder;
import com.weltevex.views.WordListItemView;
import com.weltevex.views.WordListsViewBinder;
import com.google.gson.Gson;

public class WordListFragment extends Fragment {
    private WordListsMetaDataModel wordList;
    public int position;
    private View rootView;
    private WordListsViewBinder actions;
    public WordListItemView itemController;

    /**
     * Left empty for recreation by the system; wordList then comes only from saved state in
     * onCreateView or from setWordList.
     */
    public WordListFragment() {

    }

    public WordListFragment(WordListsMetaDataModel model, int position, WordListsViewBinder actions) {
        this.wordList=model;
        this.position=position;
        this.actions = actions;
    }

    /**
     * Passing the same instance does nothing. A different object, such as one rebuilt from the
     * saved JSON, gets a new controller on the current rootView, bound at once so that the row
     * acts on the new list; rootView stays null until onCreateView has run.
     */
    public void setWordList(WordListsMetaDataModel model) {
        if(wordList==model) return;
        wordList = model;
        // The fallback binder comes from MyZoneActivity for private lists and from
        // WordListMetaDataActivity otherwise, and only when none was given to the constructor.
        if(wordList.isPrivateList()){
            if(actions==null){
                actions = MyZoneActivity.activeWordListView;
            }
            itemController = new WordListItemHolder(rootView,wordList,getActivity(),actions);
        }
        else{

            if(actions==null){
                actions =WordListMetaDataActivity.getLastWordListView();
            }

            if(WordListTypes.isMultiChoice(wordList.type)) {
                itemController = new MultiChoiceResultView(rootView,wordList,getActivity(), actions);
            } else {
                itemController = new WordListCardView(
                        wordList.isLocked,
                        rootView,
                        wordList,
                        getActivity(),
                        actions,
                        position);
            }

        }
        itemController.bind();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Saved state overrides the constructor's model and position. The Gson-built model is a
        // new object, so a later setWordList with the pager's list rebinds rather than returning
        // early.
        if(savedInstanceState!=null){
            Gson mapper = new Gson();
            wordList = mapper.fromJson(savedInstanceState.getString("STATE_WORD_LIST_ITEM_MODEL"),WordListsMetaDataModel.class);
            position= savedInstanceState.getInt("STATE_WORD_LIST_ITEM_CURRENT_POSTION");
        }

        // The same three-way choice as setWordList, here with the matching layout; actions is
        // passed as held, without the activity fallback used there.
        if(wordList.isPrivateList()){
            rootView = inflater.inflate(R.layout.private_word_list_card, container, false);
            itemController = new WordListItemHolder(rootView,wordList,getActivity(),actions);
        }
        else if(WordListTypes.isMultiChoice(wordList.type)) {
            rootView = inflater.inflate(R.layout.multi_choice_word_list_card, container, false);
            itemController = new MultiChoiceResultView(rootView,wordList,getActivity(), actions);
        } else {
            rootView = inflater.inflate(R.layout.word_list_card, container, false);
            itemController = new WordListCardView(
                    wordList.isLocked,
                    rootView,
                    wordList,
                    getActivity(),
                    actions,
                    position);
        }

        super.onCreateView(inflater,container,savedInstanceState);

        // Every page but the first starts fully transparent at 80% size until setFadeProgress is
        // called again.
        if(position>0){
            setFadeProgress(0f);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        itemController.bind();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the model as JSON and the position under the keys onCreateView reads back.
        String json = new Gson().toJson(wordList);
        outState.putString("STATE_WORD_LIST_ITEM_MODEL",json);
        outState.putInt("STATE_WORD_LIST_ITEM_CURRENT_POSTION",position);
    }

    public void setFadeProgress(float progress) {

        // Alpha follows progress directly, and scale runs from 0.8 at 0 to 1.0 at 1; at 0.5 the
        // card is half transparent at 0.9 scale.
        itemController.setAlpha(progress);
        itemController.setScale(0.8f+(progress*0.2f));
    }
}
