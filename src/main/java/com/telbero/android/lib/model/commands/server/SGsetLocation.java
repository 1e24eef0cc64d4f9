/*
 * Builds the setLocation command; accuracy is widened to double, so 10.5f serializes as 10.5.
 */
package com.telbero.android.lib.model.commands.server;

public class SGsetLocation extends SGCommand {

    public SGsetLocation(boolean didChange, double latitude, double longitude, float accuracy) {
        params("didChange", didChange, "latitude", latitude, "longitude", longitude, "accuracy", (double) accuracy);
    }
}
