package com.elmerel.common.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Server reply to saving a word to the personal list, read by Gson:
 * {"success":bool,"ListLimit":n,"PreSaveSize":n,"Ids":[n]}.
 */
public class PersonalListModel {
    public boolean success;
    public int ListLimit;
    public int PreSaveSize;
    public List<Integer> Ids = new ArrayList<Integer>();
}
