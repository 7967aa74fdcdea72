/*
 * Navigation drawer entry; the string flag is parsed with Boolean.valueOf, so only "true" in any
 * letter case sets IsEmphasized, e.g. "yes" or null gives false.
 */
package com.elmerel.common.models;

import app.config.NavigationTarget;

public class NavigationDrawerItem {

    public NavigationDrawerItem() {
        this.IconText = "";
        this.IconTitle = "";
    }

    public NavigationDrawerItem(String iconText, String title,
                                NavigationTarget activityEnum, String isEmphasized) {
        this.IconText = iconText;
        this.IconTitle = title;
        this.ActivityEnum = activityEnum;
        this.IsEmphasized = (isEmphasized == null) ? false : Boolean
                .valueOf(isEmphasized);
    }

    public NavigationTarget ActivityEnum;
    public String IconText;
    public String IconTitle;
    public boolean IsEmphasized;
}
