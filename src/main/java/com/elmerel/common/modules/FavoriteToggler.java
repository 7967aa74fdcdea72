/*
 * Toggles whether a word is in the user's favorites by starting a SaveWordToListTask through the
 * activity's task fragment. The direction depends on whether the word is already a personal word.
 * Each started task gets a SaveWordCallback that is also kept in a static map under a key built
 * from the word ID and the encoded word length. The same key is handed to the task, and
 * takeCallback removes and returns the entry. toggleFavorite updates a label and may play a sound,
 * while toggleFavoriteWithCallback shows a toast and forwards updates to the caller's observer.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.elmerel.common.activities.BaseFacebookActivity;
import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.contracts.StateListener;

import java.util.concurrent.ConcurrentHashMap;

public class FavoriteToggler {

    /**
     * Shared by all calls: a later task for the same word and length replaces the stored callback.
     */
    private static ConcurrentHashMap<Long, Observer2> favoriteCallbacks = new ConcurrentHashMap<>();

    /**
     * Synchronized on the class, as takeCallback is, so a store and a take never run at the same
     * time.
     */
    public static synchronized SaveWordToListTask.SaveWordCallback createFavoriteTask(
            Context context, StateListener stateListener, int wordID, int encodedWordLength,
            final Observer2 onFavoriteToggled) {
        // With an observer, the base SaveWordCallback.onUpdate runs first and then
        // onFavoriteToggled; without one, a plain callback is used.
        SaveWordToListTask.SaveWordCallback callback = onFavoriteToggled != null ?
                new SaveWordToListTask.SaveWordCallback(context, stateListener) {
                    @Override
                    public void onUpdate(Observable2 observable) {
                        super.onUpdate(observable);
                        onFavoriteToggled.onUpdate(observable);
                    }
                } : new SaveWordToListTask.SaveWordCallback(context, stateListener);
        favoriteCallbacks.put(makeCallbackKey(wordID, encodedWordLength), callback);
        return callback;
    }

    public static long makeCallbackKey(int wordID, long encodedWordLength) {
        // Concatenates the decimal digits instead of adding them: wordID 12 and length 345 give
        // "12345", so the key is 12345.
        return Long.valueOf(String.valueOf(wordID) + String.valueOf(encodedWordLength));
    }

    public static synchronized Observer2 takeCallback(long key) {
        // Returns null when nothing is stored. Otherwise the entry is removed, so a second take
        // for the same key gets null.
        Observer2 callback = favoriteCallbacks.get(key);
        if (callback != null)
            favoriteCallbacks.remove(key);
        return callback;
    }

    public static void toggleFavorite(StateListener stateListener, int wordID, Context context,
                                      String textViewText, SpecialCharsTextView favoriteLabel, int encodedWordLength) {
        // The direction is the opposite of the current state: a word that is not yet personal is
        // added, and a personal word is removed.
        boolean addToFavorite = !ApplicationData.getInstance().
                getUserDetails().isPersonalWord(wordID);
        // The label changes before the save task runs, showing the requested state.
        updateFavoriteLabel(addToFavorite, favoriteLabel, context);
        Log.d("WordSourceID", String.valueOf(wordID));
        Log.d("isFavorite", String.valueOf(addToFavorite));
        SaveWordToListTask.SaveWordCallback cont = FavoriteToggler.createFavoriteTask
                (context, stateListener, wordID, encodedWordLength, null);
        final Observable2 task = new SaveWordToListTask
                (addToFavorite, textViewText, wordID, "user", cont,
                        FavoriteToggler.makeCallbackKey(wordID, encodedWordLength));
        // context must be a BaseFacebookActivity, or the cast throws ClassCastException.
        BaseFacebookActivity myContext = (BaseFacebookActivity) context;
        myContext.getTaskFragment().startTask(myContext, task, false,
                true, new Runnable() {
                    @Override
                    public void run() {
                        task.reload();
                    }
                });
        // The sound plays only when Utilities.hasObservers() is true: "favorite" on add,
        // "unfavorite" on remove.
        if (Utilities.hasObservers()) {
            Utilities.playRawSound(context, addToFavorite ? "favorite" : "unfavorite", false, null);
        }
    }

    public static void toggleFavoriteWithCallback(StateListener stateListener, int wordID, Context context,
                                                  String textViewText, Observer2 callback, int encodedWordLength) {
        boolean addToFavorite = !ApplicationData.getInstance().
                getUserDetails().isPersonalWord(wordID);
        // Confirms the change with a toast chosen by direction instead of changing a label; no
        // sound is played here.
        Toast.makeText(context, context.getString(addToFavorite ? R.string.added_to_favorites_message
                : R.string.removed_from_favorites_message), Toast.LENGTH_SHORT).show();
        Log.d("WordSourceID", String.valueOf(wordID));
        Log.d("isFavorite", String.valueOf(addToFavorite));
        // Passing callback makes createFavoriteTask chain the caller's observer after the default
        // handling.
        SaveWordToListTask.SaveWordCallback cont = FavoriteToggler.createFavoriteTask
                (context, stateListener, wordID, encodedWordLength, callback);
        final Observable2 task = new SaveWordToListTask
                (addToFavorite, textViewText, wordID, "user", cont,
                        FavoriteToggler.makeCallbackKey(wordID, encodedWordLength));
        BaseFacebookActivity myContext = (BaseFacebookActivity) context;
        myContext.getTaskFragment().startTask(myContext, task, false,
                true, new Runnable() {
                    @Override
                    public void run() {
                        task.reload();
                    }
                });
    }

    public static void updateFavoriteLabel(boolean addToFavorite, SpecialCharsTextView favBtn, Context context) {
        // The label stays unchanged for signed-out users.
        if (!ApplicationData.getInstance().getUserDetails().isLoggedInUser())
            return;
        favBtn.setText(addToFavorite ? context.getResources().getString(R.string.favorite_label_on) :
                context.getResources().getString(R.string.favorite_label_off));
    }
}
