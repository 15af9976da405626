package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

import com.miverex.finance.open.banking.common.config.stet.util.SCAApproachEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * SupplementaryData
 * <p>
 * In relation to initiation of payments and bulks of payments only - TPP specific data.
 */
public class PaymentRequestBodySupplementaryData {

    /**
     * Unlike the other fields this starts as an empty list, not null. Per the getter's rule, a
     * fresh object therefore means "no approach accepted" rather than the REDIRECT default.
     */
    private List<SCAApproachEnum> acceptedAuthenticationApproach = new ArrayList<>();

    private String successfulReportUrl = null;

    private String unsuccessfulReportUrl = null;

    /**
     * Held as free text with no check that it matches the chosen approach.
     */
    private String scaHint = null;

    private SCAApproachEnum appliedAuthenticationApproach = null;

    /**
     * Indicate supported SCA approaches. List of array. If empty array: No approach accepted
     * (consent for funds confirmation only). If no array: REDIRECT approach accepted.
     *
     * @return acceptedAuthenticationApproach
     */
    public List<SCAApproachEnum> getAcceptedAuthenticationApproach() {
        return acceptedAuthenticationApproach;
    }

    /**
     * Stored by reference without copying. Passing null brings back the "no array" meaning, which
     * differs from an empty list.
     */
    public void setAcceptedAuthenticationApproach(List<SCAApproachEnum> acceptedAuthenticationApproach) {
        this.acceptedAuthenticationApproach = acceptedAuthenticationApproach;
    }

    /**
     * Provide information about how to identify the PSU to ASPSP with an API. It may be :
     * A Username. A phone or mobile Number, An email address.
     * Only used by DECOUPLED and SMS_OTP approaches.
     *
     * @return scaHint
     */
    public String getScaHint() {
        return scaHint;
    }

    public void setScaHint(String scaHint) {
        this.scaHint = scaHint;
    }

    /**
     * URL where TPP should redirect user after AHPSU validated the order in DECOUPLED approach.
     *
     * @return successfulReportUrl
     */
    public String getSuccessfulReportUrl() {
        return successfulReportUrl;
    }

    public void setSuccessfulReportUrl(String successfulReportUrl) {
        this.successfulReportUrl = successfulReportUrl;
    }

    /**
     * URL where TPP should redirect user after ASPSP invalidated the order in DECOUPLED
     * approach.
     *
     * @return unsuccessfulReportUrl
     */
    public String getUnsuccessfulReportUrl() {
        return unsuccessfulReportUrl;
    }

    public void setUnsuccessfulReportUrl(String unsuccessfulReportUrl) {
        this.unsuccessfulReportUrl = unsuccessfulReportUrl;
    }

    /**
     * ASPSP specifies which SCA approach is used.
     *
     * @return appliedAuthenticationApproach
     */
    public SCAApproachEnum getAppliedAuthenticationApproach() {
        return appliedAuthenticationApproach;
    }

    public void setAppliedAuthenticationApproach(SCAApproachEnum appliedAuthenticationApproach) {
        this.appliedAuthenticationApproach = appliedAuthenticationApproach;
    }
}
