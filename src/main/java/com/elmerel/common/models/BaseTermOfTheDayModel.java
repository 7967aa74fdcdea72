package com.elmerel.common.models;

import java.io.Serializable;

/**
 * The term of the day. Subclasses hold the fields of one server JSON shape. The sentence may hold
 * the placeholder %ColoredTerm%, which is shown as the coloured term.
 * Serializable because it is passed as the "wotd" intent extra.
 */
public abstract class BaseTermOfTheDayModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract String getTermToSearch();

    /**
     * May be null or empty, which means there is nothing to show.
     */
    public abstract String getSentenceToShow();

    /**
     * Never null: "" when there is no coloured term.
     */
    public abstract String getColoredTerm();
}
