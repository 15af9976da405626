package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util;

import com.google.gson.annotations.SerializedName;

/**
 * Frequency of a standing order, as its JSON code.
 */
public enum FrequencyEnum {

    /**
     * Once a week.
     */
    @SerializedName("Weekly")
    WEEKLY,

    /**
     * Once every two weeks.
     */
    @SerializedName("EveryTwoWeeks")
    EVERY_TWO_WEEKS,

    /**
     * Once a month.
     */
    @SerializedName("Monthly")
    MONTHLY,

    /**
     * Once every two months.
     */
    @SerializedName("EveryTwoMonths")
    EVERY_TWO_MONTHS,

    /**
     * Once a quarter.
     */
    @SerializedName("Quarterly")
    QUARTERLY,

    /**
     * Twice a year.
     */
    @SerializedName("SemiAnnual")
    SEMI_ANNUAL,

    /**
     * Once a year.
     */
    @SerializedName("Annual")
    ANNUAL
}
