package com.elmerel.common.models;

/**
 * Term of the day for Hebrew builds:
 * {"TermToSearch":"...","SentenceToShow":"... %ColoredTerm% ...","ColoredTerm":"..."}.
 */
public class TermOfTheDayModel extends BaseTermOfTheDayModel {
    private static final long serialVersionUID = 1L;

    public String TermToSearch;
    public String SentenceToShow;
    public String ColoredTerm;

    @Override
    public String getTermToSearch() {
        return TermToSearch;
    }

    @Override
    public String getSentenceToShow() {
        return SentenceToShow;
    }

    @Override
    public String getColoredTerm() {
        return ColoredTerm != null ? ColoredTerm : "";
    }
}
