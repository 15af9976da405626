package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback;

/**
 * Meta section of a callback URL response.
 */
public class Meta {

    private int totalPages;


    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
}
