package com.weltevex.views;

import app.config.TriState;

/**
 * Answer state shared by the quiz item screens. Nothing in the app sets it, so it stays None.
 */
public class QuizStateHelper {
    private static volatile TriState answerState = TriState.None;

    public static TriState getAnswerState() {
        return answerState;
    }

    /**
     * For logging.
     */
    public static Object getDebugState() {
        return answerState;
    }
}
