package com.miverex.finance.open.banking.common.config.stet.util;

/**
 * SCA (Strong Customer Authentication) approach enum
 */
public enum SCAApproachEnum {

    /**
     * Authentication based on SCA redirection methodology
     */
    REDIRECT("REDIRECT"),

    /**
     * Authentication based on SCA embedded web OAuth2 methodology
     */
    OAUTH2("OAUTH2"),

    /**
     * Authentication based on SCA decoupled methodology
     */
    DECOUPLED("DECOUPLED"),

    /**
     * Authentication based on SCA embedded methodology
     */
    EMBEDDED("EMBEDDED");

    private String value;

    SCAApproachEnum(String value) {

        this.value = value;
    }

    /**
     * Determines SCA enum approach from a given string value
     *
     * @param text textual representation of the value
     * @return corresponding enumeration value
     */
    public static SCAApproachEnum fromValue(String text) {

        for (SCAApproachEnum approach : SCAApproachEnum.values()) {
            // Matching is exact and case-sensitive against the stored value, so "redirect" finds
            // nothing.
            if (String.valueOf(approach.value).equals(text)) {
                return approach;
            }
        }
        // Unknown or null text returns null rather than throwing, so callers must check the
        // result.
        return null;
    }

    /**
     * Represents the value of the enumeration as a string
     *
     * @return the string representation of the enumeration
     */
    @Override
    public String toString() {

        return String.valueOf(value);
    }
}
