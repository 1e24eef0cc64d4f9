/*
 * Builds the setPushToken command, which carries the given push token.
 */
package com.telbero.android.lib.model.commands.server;

public class SGsetPushToken extends SGCommand {

    public SGsetPushToken(String pushToken) {
        params("pushToken", pushToken);
    }
}
