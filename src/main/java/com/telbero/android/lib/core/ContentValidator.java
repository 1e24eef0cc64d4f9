package com.telbero.android.lib.core;

import com.telbero.android.lib.view.SGActivityAbstract;

import org.json.JSONObject;

/**
 * Checks the answers of the API server.
 */
public class ContentValidator {

    private static ContentValidator instance;

    private ContentValidator() {
    }

    /**
     * The activity is not used; there is one validator per process.
     */
    public static synchronized ContentValidator getInstance(SGActivityAbstract activity) {
        if (instance == null) {
            instance = new ContentValidator();
        }
        return instance;
    }

    /** A valid answer holds one list of responses. */
    public static boolean validateJsonContent(JSONObject response) {
        // For example, {"responses": []} is valid, while {"responses": {}}, {} and null are not.
        return response != null && response.optJSONArray("responses") != null;
    }
}
