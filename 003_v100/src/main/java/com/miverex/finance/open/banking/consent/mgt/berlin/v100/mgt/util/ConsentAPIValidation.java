/*
 * Static checks on request headers and path values for the consent API. Each validate method
 * signals failure by throwing RequestedFormatsInvalidException or TimestampInvalidException, while
 * the isNotValid helpers return booleans instead. The header overloads chain: the two- and
 * three-argument forms first run the single-argument X-Request-ID check, which requires a
 * non-empty value that matches the UUID pattern. The conditional header list and the with-balance
 * switch come from BerlinV100ConfigParser, and dates are parsed strictly as yyyy-MM-dd in UTC.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util;

import com.miverex.finance.open.banking.common.config.berlin.BerlinV100ConfigParser;
import com.miverex.finance.open.banking.common.exception.RequestedFormatsInvalidException;
import com.miverex.finance.open.banking.common.exception.TimestampInvalidException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.routines.UrlValidator;

public class ConsentAPIValidation {

    private static final Log log = LogFactory.getLog(ConsentAPIValidation.class);
    /**
     * Matches the 8-4-4-4-12 hex layout and requires a version digit from 1 to 5 and a variant
     * digit of 8, 9, a or b. Matching is case-insensitive, so upper-case hex is accepted.
     */
    private static final Pattern uuidPattern =
            Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
                    Pattern.CASE_INSENSITIVE);

    public static void validateHeader(String xRequestId, String date) {

        validateHeader(xRequestId);

        // Only null is rejected; the date's content is not parsed.
        if (date == null) {
            throw new RequestedFormatsInvalidException("Date is missing.");
        }
    }

    public static void validateHeader(String xRequestId, String psuId, String tppRedirectURI){

        validateHeader(xRequestId);

        if (StringUtils.isEmpty(psuId)) {
            throw new RequestedFormatsInvalidException("PSU-ID have to be present in the request header.");
        }

        if (StringUtils.isEmpty(tppRedirectURI)) {
            throw new RequestedFormatsInvalidException("TPP-Redirect-URI have to be present in the request header.");
        }
    }

    public static void validateHeader(String xRequestId){

        if (StringUtils.isEmpty(xRequestId)) {
            throw new RequestedFormatsInvalidException("X-Request-ID is missing.");
        }

        if (isNotValidUUID(xRequestId)) {
            throw new RequestedFormatsInvalidException("Invalid X-Request-ID.");
        }
    }

    public static void validatePaymentID(String paymentId) {


        // Unlike validatePaymentId, no empty check runs first. The rejected ID is written to the
        // log only when debug is on.
        if (isNotValidUUID(paymentId)) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Payment ID: '%s' is not a valid UUID", paymentId));
            }
            throw new RequestedFormatsInvalidException("Invalid Payment ID.");
        }
    }

    public static void validateConditionalHeader(Map<String, String> paramMap){
        List<String> conditionalParams = BerlinV100ConfigParser.getInstance().getConditionalParams();

        // Every configured name needs a non-null value in paramMap. The first missing one aborts
        // the forEach and its name goes into the message. An empty string counts as present.
        conditionalParams.forEach(param -> {
            if (paramMap.get(param) == null) {
                throw new RequestedFormatsInvalidException(String.format("%s is missing in the request header.", param));
            }
        });
    }

    public static Date castISODate(String dateStr) throws ParseException {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Strict parsing rejects out-of-range fields, such as a month of 13, instead of rolling
        // them over. UTC makes the parsed date mean midnight UTC.
        dateFormat.setLenient(false);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.parse(dateStr.trim());
    }

    /**
     * Validate the UUID.
     *
     * @param stringUUID string UUID
     * @return a boolean specifying the validity of the UUID
     */
    public static boolean isNotValidUUID(String stringUUID) {

        // Whitespace at either end is trimmed before matching, so a padded UUID is accepted.
        return !uuidPattern.matcher(stringUUID.trim()).matches();
    }

    /**
     * Validate the URI.
     *
     * @param stringURI string URI
     * @return a boolean specifying the validity of the URI
     */
    public static boolean isNotValidURI(String stringURI) {

        // A default UrlValidator accepts only the http, https and ftp schemes.
        UrlValidator urlValidator = new UrlValidator();
        return !urlValidator.isValid(stringURI);
    }

    /**
     * To check whether with balance request is supported
     *
     * @return boolean value indicating with balance is supported or not
     */
    public static boolean isWithBalanceSupported() {
        return BerlinV100ConfigParser.getInstance().isWithBalanceSupported();
    }

    public static String validateValidUntil(String validUntil) {

        try {
            Date validUntilDate = castISODate(validUntil);
            Date today = new Date();
            // The parsed value is midnight UTC, so today's date already counts as past once the
            // current time is later than that midnight.
            if(validUntilDate.getTime() < today.getTime()){
                throw new TimestampInvalidException("ValidUntil have to be a future date.");
            }
            // A parseable date at or beyond the ceiling is replaced by the ceiling string. Any
            // other valid input comes back as given, without trimming.
            Date maximumValidUntil = castISODate("9999-12-31");
            if(validUntilDate.getTime() >= maximumValidUntil.getTime()){
                validUntil = "9999-12-31";
            }
        } catch (ParseException e) {
            // The TimestampInvalidException thrown above is unchecked and therefore not a
            // ParseException, so it passes through this catch unchanged.
            throw new TimestampInvalidException("ValidUntil format is not correct. Use YYYY-MM-DD format.");
        }

        return validUntil;
    }

    public static void validatePaymentId(String paymentId) {
        if (StringUtils.isEmpty(paymentId)) {
            throw new RequestedFormatsInvalidException("Payment ID is missing.");
        }

        if (isNotValidUUID(paymentId)) {
            throw new RequestedFormatsInvalidException("Invalid Payment ID.");
        }
    }

    public static void validatePaymentTypeAndProduct(String paymentType, String paymentProduct) {

        // Type and product must each equal one of the listed literals, matched case-sensitively. A
        // missing type is reported before the product is checked.
        if (StringUtils.isEmpty(paymentType)) {
            throw new RequestedFormatsInvalidException("Payment type is missing.");
        } else if (!(StringUtils.equals("payments", paymentType))
                && !(StringUtils.equals("bulk-payments", paymentType))
                && !(StringUtils.equals("periodic-payments", paymentType))) {
            throw new RequestedFormatsInvalidException(
                    "Payment type " + paymentType + " is not permitted.");
        }
        if (StringUtils.isEmpty(paymentProduct)) {
            throw new RequestedFormatsInvalidException("Payment product is missing.");
        } else if (!(StringUtils.equals("sepa-credit-transfers", paymentProduct))
                && !(StringUtils.equals("instant-sepa-credit-transfers", paymentProduct))
                && !(StringUtils.equals("target-2-payments", paymentProduct))
                && !(StringUtils.equals("cross-border-credit-transfers", paymentProduct))) {
            throw new RequestedFormatsInvalidException(
                    "Payment product " + paymentProduct + " is not permitted.");
        }
    }

    public static void validateConsentId(String consentId) {
        // No empty check runs here; an empty ID fails the pattern and is reported as not a valid
        // UUID.
        if (isNotValidUUID(consentId)) {
            throw new RequestedFormatsInvalidException(
                    String.format("Consent-ID %s is not a valid UUID.", consentId));
        }
    }
}
