package com.elmerel.common.models;

/**
 * Term of the day for the other languages:
 * {"termToSearch":"...","sentenceToShow":"... %ColoredTerm% ...","coloredTerm":"..."}.
 */
public class NewTermOfTheDayModel extends BaseTermOfTheDayModel {
    private static final long serialVersionUID = 1L;

    public String termToSearch;
    public String sentenceToShow;
    public String coloredTerm;

    @Override
    public String getTermToSearch() {
        return termToSearch;
    }

    @Override
    public String getSentenceToShow() {
        return sentenceToShow;
    }

    @Override
    public String getColoredTerm() {
        return coloredTerm != null ? coloredTerm : "";
    }
}
