package com.elmerel.common.models;

/**
 * A quick-quiz high score. Gson-serialised as {"ListID":n,"Score":n}.
 */
public class QuickQuizResult {
    public int ListID;
    public int Score;

    public QuickQuizResult(int listId, int score) {
        this.ListID = listId;
        this.Score = score;
    }
}
