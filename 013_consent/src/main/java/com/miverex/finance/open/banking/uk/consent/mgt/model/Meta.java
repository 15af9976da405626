package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Meta section of a consent response.
 */
public class Meta {

    private int totalPages;

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
}
