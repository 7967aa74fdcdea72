package com.elmerel.common.models;

import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class represent last searches history. It can contains several search
 * terms (sequential)
 *
 */
public class LastSearches implements Cloneable {
    public int CurrentIndex;
    private String LOG_TAG = "LastSearches";

    public List<String> LastSearchesList;

    // Constructor
    public LastSearches(List<String> lstSearch) {

        // Init the search collection
        this.LastSearchesList = lstSearch;
    }

    /**
     * The method add new search to the data collection.
     *
     * @param search
     *            - new search term
     * @return - TRUE if the new search is added properly else return FALSE
     */
    public boolean AddNewSearch(String search) {
        // Only back-to-back duplicates are rejected: "a", "b", "a" keeps all three. A null list
        // ends in the catch and returns false.
        try {

            // Basic Defense from entering the same search twice sequential
            if (LastSearchesList.size() > 0
                    && LastSearchesList.get(LastSearchesList.size() - 1)
                    .equals(search))
                return false;

            LastSearchesList.add(search);
            return true;
        } catch (Exception ex) {

            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);

            Log.e(LOG_TAG + "[AddNewSearch]", ex.toString());
            return false;
        }
    }

    /**
     * Clean all the data from the data collection
     */
    public boolean DeleteAll() {
        // Replaces the list rather than clearing it, so a list handed to the constructor keeps its
        // entries.
        LastSearchesList = new ArrayList<>();
        return true;
    }

    /**
     * The method return the current search from the data collection.
     *
     * @return - Return an empty string if the data collection holds fewer than two searches
     */
    public String GetCurrentSearch() {
        String reslut = "";
        try {
            // With a single entry, that entry is not returned.
            if (LastSearchesList.size() > 1) {
                reslut = (LastSearchesList.get(LastSearchesList.size() - 1));
            }
        } catch (Exception ex) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
            Log.e(LOG_TAG + "[GetCurrentSearch]", ex.toString());
        }
        return reslut;
    }

    /**
     * The method return the predecessor search from the data collection and and remove the current seach form the collection.
     * The removal done for predecessor navigation
     *
     * @return - Return NULL if the data collection holds fewer than two searches
     */
    public String GetPredecessorSearch() {
        String reslut = null;
        try {
            if (LastSearchesList.size() > 1) {
                // The current entry is dropped first, so the returned predecessor becomes the new
                // last entry: [a, b, c] returns "b" and leaves [a, b]. This never shrinks the list
                // below one entry.
                LastSearchesList.remove(LastSearchesList.size() - 1);
                reslut = LastSearchesList.get(LastSearchesList.size() - 1);
            }
        } catch (Exception ex) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);

            Log.e(LOG_TAG + "[GetPredecessorSearch]", ex.toString());
        }
        return reslut;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        LastSearches copy = (LastSearches) super.clone();
        // The list is copied so adding or removing on the clone leaves the original's list
        // unchanged.
        if (LastSearchesList != null)
            copy.LastSearchesList = new ArrayList<String>(LastSearchesList);

        return copy;
    }
}
