package com.elmerel.common.models;

import java.io.InputStream;

/**
 * An asset-read request: the stream to read and the class of the expected result.
 */
public class AssetTaskParams<T> {
    public final Class<?> resultClass;
    public final InputStream fileInput;

    public AssetTaskParams(Class<?> resultClass, InputStream fileInput) {
        this.resultClass = resultClass;
        this.fileInput = fileInput;
    }
}
