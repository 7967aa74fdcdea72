package com.elmerel.common.models;

/**
 * The app's local (non-English) language.
 */
public enum Language {
    Hebrew,
    Spanish
}
