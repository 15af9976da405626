package com.miverex.finance.open.banking.uk.consent.mgt.util;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.OffsetTime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PaymentCutOffDateTimeUtil.
 */
public class PaymentCutOffDateTimeUtil {

    private static final Log log = LogFactory.getLog(PaymentCutOffDateTimeUtil.class);
    private static final String REJECT = "REJECT";
    private static final String ACCEPT = "ACCEPT";

    /**
     * Returns if the request has to rejected due to a cutOffDateTime issue.
     *
     * @return true if cutOff time has elapsed and request should be rejected
     */
    public static boolean shouldInitiationRequestBeRejected() {

        // The checks short-circuit, so the daily cut-off time is read and parsed only when the
        // feature is enabled. A policy other than REJECT never rejects here.
        if (UKSpecConfigParser.getInstance().isCutOffDateTimeEnabled() &&
                hasCutOffTimeElapsed() &&
                REJECT.equals(UKSpecConfigParser.getInstance().getCutOffDateTimePolicy())) {
            if (log.isDebugEnabled()) {
                log.debug("Request Rejected as CutOffDateTime has elapsed.");
            }
            return true;
        }
        return false;
    }


    /**
     * Returns if the submission request has to rejected due to a cutOffDateTime issue.
     *
     * @return true if cutOff time or date has elapsed and request should be rejected
     */
    public static boolean shouldSubmissionRequestBeRejected(String timeStamp) {

        // The time check runs first. The initiation timestamp is parsed only when the cut-off time
        // has not yet passed today.
        if (UKSpecConfigParser.getInstance().isCutOffDateTimeEnabled() &&
                REJECT.equals(UKSpecConfigParser.getInstance().getCutOffDateTimePolicy())) {
            // Passing the daily cut-off time is enough to reject, whatever date the initiation
            // carries.
            if (hasCutOffTimeElapsed()) {
                if (log.isDebugEnabled()) {
                    log.debug("Request Rejected as CutOffTime has elapsed.");
                }
                return true;
            } else if (hasCutOffDateElapsed(timeStamp)) {
                if (log.isDebugEnabled()) {
                    log.debug("Request Rejected as CutOffDate has elapsed.");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns if the initiation was made on a different day (year, month and day of month) than the current cut-off
     * date.
     *
     * @return true if the cut-off date has elapsed
     */
    private static boolean hasCutOffDateElapsed(String initiationTimestamp) {
        boolean hasCutOffDateElapsed = false;
        // Needs an ISO date-time with an offset, such as one ending in "+01:00" or "Z". A value
        // without one throws DateTimeParseException.
        OffsetDateTime initiationDateTime = OffsetDateTime.parse(initiationTimestamp);
        OffsetDateTime currentDateTime = OffsetDateTime.parse(getCurrentCutOffDateTime());
        // Only year, month and day of month are compared, with no time of day, so any time earlier
        // on the same calendar day counts as not elapsed.
        if ((initiationDateTime.getYear() != currentDateTime.getYear()) ||
                (initiationDateTime.getMonth() != currentDateTime.getMonth()) ||
                (initiationDateTime.getDayOfMonth() != currentDateTime.getDayOfMonth())) {
            hasCutOffDateElapsed = true;
        }
        return hasCutOffDateElapsed;
    }

    /**
     * Method to determine if the request is to be accepted past cut-off date-time.
     *
     * @return true if cut-off time has elapsed and CutOffDateTime Policy is set to ACCEPT
     */
    public static boolean isRequestAcceptedPastElapsedTime() {

        // Mirrors shouldInitiationRequestBeRejected but for the ACCEPT policy. With any other
        // policy value, both methods return false.
        if (UKSpecConfigParser.getInstance().isCutOffDateTimeEnabled() &&
                hasCutOffTimeElapsed() &&
                ACCEPT.equals(UKSpecConfigParser.getInstance().getCutOffDateTimePolicy())) {
            if (log.isDebugEnabled()) {
                log.debug("Request Accepted but CutOffDateTime has elapsed.");
            }
            return true;
        }

        return false;
    }

    /**
     * Returns if the current time is past the configured daily cut-off time.
     *
     * @return True or False
     */
    private static boolean hasCutOffTimeElapsed() {

        // The configured value must carry an offset, for example "16:30+01:00". Without one,
        // parsing throws on every call.
        OffsetTime dailyCutOffTime = OffsetTime.parse(UKSpecConfigParser.getInstance().getDailyCutOffTime());
        // The current instant is expressed in the cut-off's offset, so both sides share one
        // offset before comparing.
        OffsetTime currentTime = OffsetTime.now(dailyCutOffTime.getOffset());

        if (log.isDebugEnabled()) {
            log.debug("Request received at" + currentTime + " daily cut off time set to " + dailyCutOffTime);
        }

        // Strictly after, so a request at exactly the cut-off time has not elapsed.
        return (currentTime.isAfter(dailyCutOffTime));
    }

    /**
     * Today's date at the cut-off's offset joined with the cut-off time, so "16:30+01:00" gives the
     * current date followed by "T16:30+01:00". The result parses as an OffsetDateTime.
     */
    public static String getCurrentCutOffDateTime() {
        OffsetTime dailyCutOffTime = OffsetTime.parse(UKSpecConfigParser.getInstance().getDailyCutOffTime());
        return LocalDate.now(dailyCutOffTime.getOffset()) + "T" + dailyCutOffTime;
    }
}
