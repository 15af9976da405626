/*
 * Writes a validation outcome into a JSON object the caller supplies, under four fixed keys.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.validator.util;

import org.json.JSONObject;

/**
 * ErrorUtils used to generate a validation error response.
 */
public class ErrorUtils {

    public static void generateValidationError(JSONObject response, boolean isValidPayload, String errorCode,
                                               String errorMsg, String errorPath) {
        // Put replaces any earlier value under the same key, and in org.json a null code, message
        // or path removes that key instead of storing null.
        response.put("isValidPayload", isValidPayload);
        response.put("errorCode", errorCode);
        response.put("errorMsg", errorMsg);
        response.put("errorPath", errorPath);
    }
}
