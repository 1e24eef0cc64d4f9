/*
 * Builds the googleWalletUpdate command. It turns each wallet Address into a JSON object and the
 * methods array into a JSON array.
 */
package com.telbero.android.lib.model.commands.server;

import com.google.android.gms.wallet.Address;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SGgoogleWalletUpdate extends SGCommand {

    public SGgoogleWalletUpdate(String transactionId, Address maskedWalletAddress, Address billingAddress,
                                String[] methods, String sessionId) {
        params("transactionId", transactionId, "maskedWalletAddress", toJson(maskedWalletAddress),
                "billingAddress", toJson(billingAddress),
                "methods", methods == null ? null : new JSONArray(Arrays.asList(methods)), "sessionId", sessionId);
    }

    /**
     * A null address gives null, which leaves that key out of params. Only the name, the first
     * address line, city, postal code and country code are sent.
     */
    private static JSONObject toJson(Address address) {
        return address == null ? null : put(new JSONObject(), "name", address.getName(),
                "address1", address.getAddress1(), "city", address.getCity(),
                "postalCode", address.getPostalCode(), "countryCode", address.getCountryCode());
    }
}
