/*
 * Builds the openPushNotification command, which names a notification by its id.
 */
package com.telbero.android.lib.model.commands.server;

public class SGopenPushNotification extends SGCommand {

    public SGopenPushNotification(String notificationId) {
        params("notificationId", notificationId);
    }
}
