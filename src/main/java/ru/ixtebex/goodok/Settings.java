/*
 * Holds a compile-time purchase type constant, currently AUTO, chosen from a three-value enum.
 */
package ru.ixtebex.goodok;

public class Settings {

    public static final PurchaseType PURCHASE_TYPE = PurchaseType.AUTO;

    public static enum PurchaseType {
        SMS_ONLY, OAUTH_ONLY, AUTO
    }
}
