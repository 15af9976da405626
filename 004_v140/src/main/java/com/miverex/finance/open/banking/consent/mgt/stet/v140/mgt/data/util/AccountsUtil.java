package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.util;

import com.google.gson.Gson;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsent;

/**
 * Util class for handling account consent management operations and conversions.
 */

public class AccountsUtil {

    /**
     * Private constructor, because the class holds only static helpers.
     */
    private AccountsUtil () {

    }

    /**
     * Convert a given object to a json string.
     *
     * @param modelObject Object to be converted
     * @return JSon string
     */
    public static String toJSON (Object modelObject) {

        Gson gson = new Gson();
        return gson.toJson(modelObject);
    }

    /**
     * Gson returns null for null or empty input, so callers must handle a null consent.
     */
    public static AccountConsent fromJSONtoAccountConsent (String jsonString) {

        Gson gson = new Gson();
        return gson.fromJson(jsonString, AccountConsent.class);
    }
}
