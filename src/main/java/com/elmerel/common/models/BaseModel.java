/*
 * Registers BaseModel as a base type with GsonAdapterRegistry when the class loads, and each
 * concrete subclass on every construction, so toJson serializes through the registry's shared
 * Gson.
 */
package com.elmerel.common.models;

import com.elmerel.common.utilities.GsonAdapterRegistry;

public class BaseModel {
    static {
        GsonAdapterRegistry.registerBaseType(BaseModel.class);
    }

    public BaseModel() {
        registerClass();
    }

    private synchronized void registerClass() {
        GsonAdapterRegistry.registerSubType(this.getClass(), BaseModel.class);
    }

    public String toJson() {
        return GsonAdapterRegistry.getGson().toJson(this);
    }
}
