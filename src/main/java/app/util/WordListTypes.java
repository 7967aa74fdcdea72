package app.util;

/**
 * Word list type checks.
 */
public class WordListTypes {

    /**
     * Multiple-choice (game level) lists have a type starting with "quiz".
     */
    public static boolean isMultiChoice(String listType) {
        return listType != null && listType.startsWith("quiz");
    }
}
