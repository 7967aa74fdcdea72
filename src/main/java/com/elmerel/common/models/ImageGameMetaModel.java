/*
 * Metadata for one image game list with English and non-English texts; the getters pick a text by
 * asking Utilities whether the app language is English, using the application singleton.
 */
package com.elmerel.common.models;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;

public class ImageGameMetaModel
    {
    public int ListId;
    // Number of games in this category, read from the meta JSON.
    public int ListSize;
    public String ImageGameQuestionTypeStr;

    public String Instructions;
    public String Order;
    public String PostTypeSentence;

    /**
     * Two metadata objects are equal when their ListId values match, whatever their texts.
     */
    @Override
    public boolean equals(Object o)
        {
        if(o instanceof ImageGameMetaModel)
            {
            ImageGameMetaModel oImageGameMetaModel = (ImageGameMetaModel)o;
            return (ListId == oImageGameMetaModel.ListId);
            }
        else
            {
            return false;
            }
        }

    public String InstructionsNonEn;
    public String PostTypeSentenceNonEn;

    /**
     * Any non-English language gets InstructionsNonEn, which is null if it was never set.
     */
    public String getInstructions()
        {
        if (Utilities.isEnglishLanguage(BritannicaAppliction.getInstance()))
            {
            return Instructions;
            }
        else
            {
            return InstructionsNonEn;
            }
        }

    public String getPostTypeSentence()
        {
        if (Utilities.isEnglishLanguage(BritannicaAppliction.getInstance()))
            {
            return PostTypeSentence;
            }
        else
            {
            return PostTypeSentenceNonEn;
            }
        }
    }
