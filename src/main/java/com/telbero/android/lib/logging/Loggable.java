package com.telbero.android.lib.logging;

/**
 * Marks a class that logs under its own tag.
 */
public interface Loggable {
}
