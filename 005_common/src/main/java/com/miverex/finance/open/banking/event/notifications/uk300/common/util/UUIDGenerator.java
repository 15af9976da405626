package com.miverex.finance.open.banking.event.notifications.uk300.common.util;

import java.util.UUID;

/**
 * Generates identifiers such as the x-fapi-interaction-id of outgoing requests.
 */
public class UUIDGenerator {

    /**
     * Generate a random UUID.
     *
     * @return UUID string
     */
    public static String generateUUID() {

        return UUID.randomUUID().toString();
    }
}
