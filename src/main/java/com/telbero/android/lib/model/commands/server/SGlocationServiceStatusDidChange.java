/*
 * Builds the locationServiceStatusDidChange command, which carries a single boolean status.
 */
package com.telbero.android.lib.model.commands.server;

public class SGlocationServiceStatusDidChange extends SGCommand {

    public SGlocationServiceStatusDidChange(boolean status) {
        params("status", status);
    }
}
