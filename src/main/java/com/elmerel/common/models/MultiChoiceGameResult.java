/*
 * Serializable per-list game result that keeps item results keyed by ID in a ConcurrentHashMap,
 * with lstItemsResult as a list form copied into the map by initDictionaryResult.
 * TotalCorrectAnswers and TotalGameItems start at -999, meaning not yet known, and the correct
 * count is computed on first request and cached. Results can be built from, or merged with, a
 * ListUpdateModel's correct and wrong item IDs.
 */
package com.elmerel.common.models;

import app.config.GameType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MultiChoiceGameResult implements Serializable, Cloneable {
    public boolean isUnlocked = false;
    public int HighScore = 0;
    public int TotalGameItems;
    public List<MultiChoiceItemResult> lstItemsResult;
    /**
     * Because this field is named GameType, the enum type is written as app.config.GameType
     * throughout the class.
     */
    GameType GameType = app.config.GameType.Undefined;
    public MultiChoiceGameResult() {
    }

    /**
     * meatId becomes ListID; both totals start at -999 until computed.
     */
    public MultiChoiceGameResult(int meatId, GameType gameType) {
        this.dcItemsResult = new ConcurrentHashMap<Integer, MultiChoiceItemResult>();
        this.lstItemsResult = new ArrayList<MultiChoiceItemResult>();
        this.ListID = meatId;
        this.TotalCorrectAnswers = -999;
        this.TotalGameItems = -999;
        this.GameType = gameType;
    }

    /**
     * The count is cached: only clearResults sets it back to -999, so items added later through
     * mergeWithDBGameResult or the returned map are not counted until then.
     */
    public int GetTotalCorrectAnswers() {
        // With an empty map the count is skipped and 0 is returned.
        if (TotalCorrectAnswers == -999) {
            setTotalCorrectAnswers();
        }
        return TotalCorrectAnswers == -999 ? 0 : TotalCorrectAnswers;
    }

    private ConcurrentHashMap<Integer, MultiChoiceItemResult> dcItemsResult;
    private int ListID;

    private int TotalCorrectAnswers;

    private static final long serialVersionUID = 5555;


    /**
     * Quick quizzes win; otherwise a positive ListID means Vocabulary and zero or negative means
     * Personal, e.g. ListID 12 gives Vocabulary and 0 gives Personal. Wrong IDs are put after
     * correct ones, so an ID in both lists ends up wrong; lstItemsResult is left empty.
     */
    public static synchronized MultiChoiceGameResult FactoryFromDBGameResult(ListUpdateModel gameResults, boolean isQuickQuiz) {
        GameType gameType;
        if (isQuickQuiz) {
            gameType = app.config.GameType.QuickQuizes;
        } else {
            gameType = gameResults.ListID > 0 ? app.config.GameType.Vocabulary : app.config.GameType.Personal;
        }

        MultiChoiceGameResult multiChoiceGameResult = new MultiChoiceGameResult(gameResults.ListID, gameType);
        Iterator<Integer> iter = gameResults.CorrectAnswers.iterator();
        Iterator<Integer> iter2 = gameResults.WrongAnswers.iterator();
        MultiChoiceItemResult multiChoiceItemResult;

        while (iter.hasNext()) {
            multiChoiceItemResult = new MultiChoiceItemResult(iter.next(), true);
            multiChoiceGameResult.dcItemsResult.put(multiChoiceItemResult.ID, multiChoiceItemResult);
        }
        while (iter2.hasNext()) {
            multiChoiceItemResult = new MultiChoiceItemResult(iter2.next(), false);
            multiChoiceGameResult.dcItemsResult.put(multiChoiceItemResult.ID, multiChoiceItemResult);
        }
        return multiChoiceGameResult;
    }

    /**
     * Resets only the items, cached count and high score; ListID, GameType, TotalGameItems and
     * isUnlocked keep their values.
     */
    public synchronized void clearResults() {
        this.dcItemsResult = new ConcurrentHashMap<Integer, MultiChoiceItemResult>();
        this.lstItemsResult = new ArrayList<MultiChoiceItemResult>();
        this.TotalCorrectAnswers = -999;
        HighScore = 0;
    }

    /**
     * Deep-copies both collections by cloning each item, so changes to the copy's items do not
     * reach this result.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MultiChoiceGameResult copy = (MultiChoiceGameResult) super.clone();

        if (dcItemsResult != null) {
            copy.dcItemsResult = new ConcurrentHashMap<Integer, MultiChoiceItemResult>();
            for (Integer key : dcItemsResult.keySet()) {
                MultiChoiceItemResult copyValue = (MultiChoiceItemResult) dcItemsResult
                        .get(key).clone();
                copy.dcItemsResult.put(key, copyValue);
            }
        }

        if (lstItemsResult != null) {
            copy.lstItemsResult = new ArrayList<MultiChoiceItemResult>(
                    lstItemsResult.size());
            for (MultiChoiceItemResult i : lstItemsResult) {
                copy.lstItemsResult.add((MultiChoiceItemResult) i.clone());
            }
        }
        return copy;
    }

    /**
     * Returns the live map, not a copy.
     */
    public synchronized ConcurrentHashMap<Integer, MultiChoiceItemResult> getDicItemResults() {

        return this.dcItemsResult;
    }

    public GameType getGameType() {
        return GameType;
    }

    public int getListID() {

        return ListID;
    }

    /**
     * Repairs the map after loading: when the list holds items and its size differs from the
     * map's, each list item is put by ID, e.g. five listed items and an empty map give five
     * entries; map entries with other IDs stay.
     */
    public synchronized void initDictionaryResult() {

        if (this.dcItemsResult == null) {
            this.dcItemsResult = new ConcurrentHashMap<Integer, MultiChoiceItemResult>();
        }
        if (this.lstItemsResult == null) {
            this.lstItemsResult = new ArrayList<MultiChoiceItemResult>();
        }
        if (this.lstItemsResult.size() > 0) {

            if (this.lstItemsResult.size() != this.dcItemsResult.size()) {

                for (MultiChoiceItemResult item : lstItemsResult) {
                    dcItemsResult.put(item.ID, item);
                }
            }
        }
    }

    /**
     * Adds only correct answers, replacing any entry with the same ID, so an item stored as wrong
     * becomes correct; the map must not be null, which holds after the two-argument constructor or
     * initDictionaryResult.
     */
    public synchronized void mergeWithDBGameResult(
            ListUpdateModel dbGameResult) {

        Iterator<Integer> iter = dbGameResult.CorrectAnswers.iterator();
        MultiChoiceItemResult multiChoiceItemResult;
        while (iter.hasNext()) {
            multiChoiceItemResult = new MultiChoiceItemResult(iter.next(), true);
            dcItemsResult.put(multiChoiceItemResult.ID, multiChoiceItemResult);
        }
    }

    /**
     * An empty map leaves the previous value untouched, such as -999.
     */
    public synchronized void setTotalCorrectAnswers() {

        if (dcItemsResult.size() == 0)
            return;

        TotalCorrectAnswers = 0;
        for (MultiChoiceItemResult multiChoiceItemResult : dcItemsResult
                .values()) {
            if (multiChoiceItemResult.Correct)
                TotalCorrectAnswers++;
        }
    }
}
