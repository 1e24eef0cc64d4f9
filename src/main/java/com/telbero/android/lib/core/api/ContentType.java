package com.telbero.android.lib.core.api;

/**
 * The kinds of text bodies that the request manager tells apart.
 */
public enum ContentType {
    SG_STRING_CONTENT_TYPE_CSS,
    SG_STRING_CONTENT_TYPE_JAVASCRIPT,
    /**
     * Any text that is neither CSS nor JavaScript.
     */
    SG_STRING_CONTENT_TYPE_OTHER
}
