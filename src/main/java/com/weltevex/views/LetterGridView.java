/*
 * Builds the picture-word game screen: an image, a grid of letter tiles and a row of empty slots
 * for the answer word, which the game fills and clears through the TeaserView callbacks. Tiles and
 * slots are kept in lists whose positions are the ids those callbacks pass in, so addLetter and
 * setWord must run before letterHasSet or letterHasRemoved.
 */
package com.weltevex.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.elmerel.common.modules.ImageGameLoader;
import com.elmerel.common.modules.ImageGameTeaserCreator;
import com.elmerel.common.utilities.Utilities;
import app.R;

import java.util.ArrayList;
import java.util.List;

public class LetterGridView extends FrameLayout implements ImageGameTeaserCreator.TeaserView {
	private Context context;
	private ImageView imageView;
	private GridLayout letterGrid;
	private ArrayList<TextView> letterViews= new ArrayList<TextView>();

	private LinearLayout wordLayout;
	private ArrayList<TextView> wordLetterViews= new ArrayList<TextView>();
	
	
	/**
	 * With hideLetters the grid is hidden, though addLetter still adds tiles to it.
	 */
	public LetterGridView(Context context, boolean hideLetters) {
		super(context);
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.imageGameView, this, true);
	    
	    letterGrid = (GridLayout) findViewById(R.id.letterGrid);
	    imageView = (ImageView) findViewById(R.id.gameImage);
	    wordLayout = (LinearLayout) findViewById(R.id.wordLayout);
	    
	    if (hideLetters)
	    	letterGrid.setVisibility(View.GONE);
	   
	}
	
	@Override
	public void setImage(ImageGameLoader.ImageResult imageResult) {
		imageView.setImageBitmap(imageResult.original);
	}

	@Override
	public void addLetter(int id, Character character, OnClickListener letterClickListener) {
		// Tiles fill two rows column by column: id % 2 picks the row and id / 2 the column, so id
		// 5 lands in row 1, column 2.
		int x = id % 2;
		int y = id / 2;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		
		TextView letterView = (TextView)inflater.inflate(R.layout.imageGameLetter, letterGrid, false);
		GridLayout.LayoutParams params = (GridLayout.LayoutParams) letterView.getLayoutParams();

		params.columnSpec = GridLayout.spec(y);
		params.rowSpec = GridLayout.spec(x);
		params.setGravity(Gravity.TOP);

		letterGrid.addView(letterView, params);
		letterView.setOnClickListener(letterClickListener);
		
		letterView.setEnabled(true);
		letterView.setText(String.valueOf(character));
		letterView.setAlpha(1);
		// letterViews is indexed by call order, so a letterId names the tile from the matching
		// addLetter call; ids sent as 0, 1, 2 in turn keep both in step.
		letterViews.add(letterView);
	}

	@Override
	public void setWord(String word) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		new ContextThemeWrapper(context, R.style.wordLetterStyle);
		
		// One blank slot is inflated per character of the word; slot i of wordLetterViews is the
		// one a later wordId of i fills.
		for(int i = 0;i<word.length();i++){
			TextView letter = (TextView) inflater.inflate(R.layout.imageGameWordLetter, wordLayout, false);
			wordLayout.addView(letter);
			wordLetterViews.add(letter);
		}
	}


	@Override
	public void letterHasSet(Character character, int letterId, int wordId, boolean revealed, boolean done, boolean correct) {
		// Fills the slot with the chosen letter, dims its tile to 30% opacity and plays the click
		// sound.
		wordLetterViews.get(wordId).setText(String.valueOf(character));
		letterViews.get(letterId).setAlpha(0.3f);
		Utilities.playRawSound(context, "imagegame_letter_clicked", false, null);		
	}

	@Override
	public void letterHasRemoved(int letterId, int wordId) {
		// Reverses letterHasSet: the slot becomes a space and the tile returns to full opacity,
		// with no sound.
		wordLetterViews.get(wordId).setText(String.valueOf(' '));
		letterViews.get(letterId).setAlpha(1);			
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setListParams(String listName) {
		// These views come from the layout inflated in the constructor.
		TextView sectionTextView = (TextView)findViewById(R.id.sectionText); 
		TextView listTextView = (TextView)findViewById(R.id.listText); 
		TextView listNameTextView = (TextView)findViewById(R.id.listNameText); 

		sectionTextView.setText(context.getString(R.string.sectionTitle));
		listTextView.setText(context.getString(R.string.listTitle));
		listNameTextView.setText(listName);
	}

	@Override
	public void finishToCutLetters(boolean shouldTryToFix, List<Integer> correctLettersId) {		
	}
}
