package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util;

import com.google.gson.annotations.SerializedName;

/**
 * Execution rule applied when a standing order falls on a weekend or holiday, as its JSON code.
 */
public enum ExecutionRuleEnum {

    /**
     * Executed on the next business day.
     */
    @SerializedName("following")
    FOLLOWING,

    /**
     * Executed on the business day before.
     */
    @SerializedName("preceding")
    PRECEDING,

    /**
     * Executed on the last business day of the period.
     */
    @SerializedName("last")
    LAST
}
