/*
 * Holds a payment consent's authorisation section: a type and a completion date-time, both kept as
 * strings.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Authorisation section of a payment consent.
 */
public class Authorisation {

    private String authorisationType;
    /**
     * Kept as text; no format check happens here.
     */
    private String completionDateTime;

    public String getAuthorisationType() {
        return authorisationType;
    }

    public void setAuthorisationType(String authorisationType) {
        this.authorisationType = authorisationType;
    }

    public String getCompletionDateTime() {
        return completionDateTime;
    }

    public void setCompletionDateTime(String completionDateTime) {
        this.completionDateTime = completionDateTime;
    }
}
