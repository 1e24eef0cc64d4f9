/*
 * Builds the googleWalletFullWalletResponse command; the address and instrument ids go out as JSON
 * numbers and the transaction and session as strings.
 */
package com.telbero.android.lib.model.commands.server;

public class SGgoogleWalletFullWalletResponse extends SGCommand {

    public SGgoogleWalletFullWalletResponse(String transactionId, String sessionId, int userAddressId, int instrumentId) {
        params("transactionId", transactionId, "sessionId", sessionId, "userAddressId", userAddressId,
                "instrumentId", instrumentId);
    }
}
