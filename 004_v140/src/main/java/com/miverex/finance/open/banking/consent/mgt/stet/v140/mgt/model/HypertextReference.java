package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

/**
 * A link returned to the TPP.
 */
public class HypertextReference {

    private String href = null;
}
