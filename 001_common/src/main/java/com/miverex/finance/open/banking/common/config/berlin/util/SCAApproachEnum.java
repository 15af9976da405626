/*
 * Maps the text approach names to constants, where each constant's value matches its name.
 */
package com.miverex.finance.open.banking.common.config.berlin.util;

/**
 * Enum class for SCA approaches.
 */
public enum SCAApproachEnum {

    REDIRECT("REDIRECT"),
    OAUTH2("OAUTH2"),
    DECOUPLED("DECOUPLED"),
    EMBEDDED("EMBEDDED");

    private String value;

    private SCAApproachEnum(String value) {
        this.value = value;
    }

    /**
     * Compares the text exactly, case and spaces included, with each constant's value in
     * declaration order, and returns null when none matches.
     */
    public static SCAApproachEnum fromValue(String text) {

        for (SCAApproachEnum approach : SCAApproachEnum.values()) {
            if (String.valueOf(approach.value).equals(text)) {
                return approach;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
