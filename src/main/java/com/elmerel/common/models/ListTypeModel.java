/*
 * Holds list types with English and non-English category names; getSetCategory returns the English
 * array only when Utilities reports the app language as English.
 */
package com.elmerel.common.models;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;

public class ListTypeModel {
    public String[] ListType;
    public String[] SetCategoryEN;
    public String[] SetCategoryNonEN;

    public String[] getSetCategory() {
        if (Utilities.isEnglishLanguage(BritannicaAppliction.getInstance())) {
            return SetCategoryEN;
        }
        return SetCategoryNonEN;
    }
}
