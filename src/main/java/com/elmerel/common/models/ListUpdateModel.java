package com.elmerel.common.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress of one list not yet synced with the game server. Gson-serialised, so the field names
 * are the JSON names: {"ListID":n,"isUnlocked":bool,"CorrectAnswers":[n],"WrongAnswers":[n]}.
 * An id is kept in one of the two lists only; its latest answer wins.
 */
public class ListUpdateModel {
    public int ListID;
    public boolean isUnlocked;
    public List<Integer> CorrectAnswers = new ArrayList<Integer>();
    public List<Integer> WrongAnswers = new ArrayList<Integer>();
    public long LastUpdate;

    // Used by Gson, so lists missing from the JSON stay empty instead of null.
    private ListUpdateModel() {
    }

    public ListUpdateModel(int listId, long lastUpdate) {
        this.ListID = listId;
        this.LastUpdate = lastUpdate;
    }

    public void addCorrect(int id) {
        WrongAnswers.remove(Integer.valueOf(id));
        if (!CorrectAnswers.contains(id))
            CorrectAnswers.add(id);
    }

    public void addWrong(int id) {
        CorrectAnswers.remove(Integer.valueOf(id));
        if (!WrongAnswers.contains(id))
            WrongAnswers.add(id);
    }
}
