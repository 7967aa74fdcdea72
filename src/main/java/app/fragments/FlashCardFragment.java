/*
 * Shows one quiz item as a flashcard page. The item, its position and a last-item flag come
 * through the constructor, are written to the saved-state bundle as JSON and primitives, and are
 * read back in onCreateView when the fragment is recreated. onCreateView inflates the layout,
 * builds a FlashcardView using the host QuizTabActivity's private-list flag, then binds and
 * renders the item. Later lifecycle calls and the public methods all go through that card, so
 * onCreateView must run before any of them.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.R;

import com.elmerel.common.models.QuizItemModel;
import com.weltevex.activities.QuizTabActivity;
import com.weltevex.views.FlashcardView;
import com.google.gson.Gson;

public class FlashCardFragment extends Fragment
{
    private View cardView;
    private QuizItemModel item;
    public int position;
    public FlashcardView card;

    private boolean lastItem;


    public FlashCardFragment()
    {

    }

    /**
     * Only this constructor supplies the item; after the system recreates the fragment through the
     * no-argument one, these fields come back only from the saved bundle.
     */
    public FlashCardFragment(QuizItemModel model, int pos, boolean isLastItem)
    {
        this.position = pos;
        this.item = model;
        this.lastItem = isLastItem;
    }

    public int getItemId() {
        return this.item.MelingoID;
    }

    public void updatePosition(int pos)
    {
        this.card.setTranslationMode(pos);
    }

    /**
     * Maps x from 0..1 onto a scale of 0.8..1.0 applied to both axes, e.g. x = 0.5 gives 0.8 + 0.1
     * = 0.9; cardView must already be inflated.
     */
    public void scaleCard(float x)
    {
        float scale = 0.8f + (0.2f * x);
        cardView.setScaleX(scale);
        cardView.setScaleY(scale);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity result reloads the card's translations, whatever the request or
        // result code.
        this.card.refreshTranslations(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            this.item = new Gson().fromJson(savedInstanceState.getString("_flashCardItemModel"), QuizItemModel.class);
            this.position = savedInstanceState.getInt("currentPosition");
            this.lastItem = savedInstanceState.getBoolean("isLastItem");
        }

        this.cardView = inflater.inflate(R.layout.fragment_flash_card, container, false);

        // The host activity must be a QuizTabActivity; any other host makes this cast throw
        // ClassCastException.
        boolean isPrivate = ((QuizTabActivity)getActivity()).getListModel().isPrivateList;
        this.card = new FlashcardView(getActivity(), this.item, isPrivate, this.position, lastItem);
        this.card.rootLayout = (LinearLayout)this.cardView.findViewById(R.id.cardRoot);

        this.card.bindModel(this.item);
        this.card.refreshContent();
        super.onCreateView(inflater, container, savedInstanceState);

        // Pages other than position 0 start shrunk to 80%, the same as scaleCard(0).
        if(position != 0)
            scaleCard(0);

        return cardView;
    }

    @Override
    public void onPause()
    {
        this.card.onPause2();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        this.card.onResume2();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("_flashCardItemModel", new Gson().toJson(this.item));
        outState.putInt("currentPosition", this.position);
        outState.putBoolean("isLastItem", this.lastItem);
    }
}
