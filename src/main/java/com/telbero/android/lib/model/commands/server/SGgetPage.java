/*
 * Builds the getPage command, which names one page by its id.
 */
package com.telbero.android.lib.model.commands.server;

public class SGgetPage extends SGCommand {

    public SGgetPage(String pageId) {
        params("pageId", pageId);
    }
}
