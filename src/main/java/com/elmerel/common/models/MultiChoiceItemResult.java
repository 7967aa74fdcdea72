package com.elmerel.common.models;

import java.io.Serializable;

/**
 * One answered question of a multiple-choice game, keyed by the item id. Gson-serialised with
 * MultiChoiceGameResult, so the field names are the JSON names.
 */
public class MultiChoiceItemResult implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public Integer ID;
    public boolean Correct;

    public MultiChoiceItemResult() {
    }

    public MultiChoiceItemResult(Integer id, boolean correct) {
        this.ID = id;
        this.Correct = correct;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
