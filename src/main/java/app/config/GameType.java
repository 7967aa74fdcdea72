/*
 * Word list categories for games; getGameType checks private, quick quiz, then learn-words flags.
 */
package app.config;

import com.elmerel.common.models.WordListsMetaDataModel;

public enum GameType {
    Vocabulary,
    MorfixGames,
    Personal,
    QuickQuizes,
    Undefined;

    /**
     * The first matching flag wins, and the list must be non-null. Undefined is never returned
     * here.
     */
    public static GameType getGameType(WordListsMetaDataModel list) {
        if (list.isPrivateList()) {
            return Personal;
        } else if (list.isQuickQuizList()) {
            return QuickQuizes;
        } else if (list.isLearnWordsList()) {
            return Vocabulary;
        } else {
            return MorfixGames;
        }
    }
}
