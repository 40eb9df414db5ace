/*
 * Builds a fresh random identifier on each call.
 */
package com.elnerio.common.client.ecomm.utils;

import java.util.UUID;

/**
 * Builds the uniqueTransactionID sent with commitPayment, so a repeated commit is not charged twice.
 */
public class UniqueTransactionId {

    /**
     * A random UUID's 36-character text with its four hyphens removed, leaving 32 hex digits.
     */
    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
