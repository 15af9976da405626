/*
 * Decides whether a consent lets a request reach an account, and whether a consent has lapsed,
 * building AccountConsentValidationResponse objects for the service layer. Single-account checks
 * look the requested ID up in the accounts, balances and transactions IBAN lists and choose the
 * result by the request's access type. Bulk checks gather IBANs from those lists into one
 * AccountInfo list. Both routes end in small factory methods that pair an IBAN with an optional
 * balance flag. Expiry combines a valid-until date with a 90-day limit from the last update, both
 * read as UTC calendar days.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountResource;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PermissionEnum;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.UserAccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model.AccountConsentValidationRequest;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model.AccountConsentValidationResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model.AccountInfo;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model.AccountValidationInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consent Validation Service Utility.
 */
public class ValidationUtil {

    private static final Log log = LogFactory.getLog(ValidationUtil.class);

    /**
     * Returns a single-entry response that is valid only when the ID is in the list matching the
     * access type. Example: access "accounts", ID found only in transactions, withBalance true:
     * isAccountAccess and isTransactionAccess become true and isBalanceAccess stays false, so the
     * request is valid and the entry's balance flag is false.
     */
    public static AccountConsentValidationResponse validateAccountPermissionsForSingleAccounts(AccountConsent
                                                                                               accountConsentInfo,
                                                                                               UserAccountConsent
                                                                                               accessAccountsLists,
                                                                                               AccountConsentValidationRequest
                                                                                               request) {
        if (log.isDebugEnabled()) {
            log.debug("Trying to validate permissions for single account request");
        }

        String accountId = request.getAccountId();
        String accessMethod = request.getAccess();

        // A null or blank ID ends here with an invalid response, so the equals calls below never
        // receive a null ID.
        if (accountId == null || StringUtils.isBlank(accountId)) {
            if (log.isDebugEnabled()) {
                log.debug("The Account ID can not be null or empty.");
            }
            return setResponseForSingleAccountRequests(accountConsentInfo, false,
                    false, accountId, null);
        }

        Boolean isAccountAccess = false;
        // Stored IBANs are trimmed before comparing, but the requested ID is compared as given.
        for (String iban : accessAccountsLists.getAccountsIBANS()) {
            if (accountId.equals(iban.trim())) {
                isAccountAccess = true;
            }
        }

        Boolean isBalanceAccess = false;

        // A match in balances or transactions also grants plain account access, so access
        // "accounts" succeeds for an ID found in any of the three lists.
        for (String iban : accessAccountsLists.getBalancesIBANS()) {
            if (accountId.equals(iban.trim())) {
                isBalanceAccess = true;
                isAccountAccess = true;
            }
        }

        Boolean isTransactionAccess = false;

        for (String iban : accessAccountsLists.getTransactionsIBANS()) {
            if (accountId.equals(iban.trim())) {
                isTransactionAccess = true;
                isAccountAccess = true;
            }
        }

        // The access string picks which flag decides validity; "balances" passes withBalance
        // false, so its entry carries a null balance flag.
        if ("balances".equals(accessMethod)) {
            return setResponseForSingleAccountRequests(accountConsentInfo, isBalanceAccess,
                    false, accountId, null);
        } else if ("accounts".equals(accessMethod)) {
            return setResponseForSingleAccountRequests(accountConsentInfo, isAccountAccess,
                    request.getWithBalance(), accountId, isBalanceAccess);
        } else if ("transactions".equals(accessMethod)) {
            return setResponseForSingleAccountRequests(accountConsentInfo, isTransactionAccess,
                    request.getWithBalance(), accountId, isBalanceAccess);
        }

        if (log.isDebugEnabled()) {
            log.debug("The Account ID can not be null or empty.");
        }
        return setResponseForSingleAccountRequests(accountConsentInfo, false,
                false, accountId, null);
    }

    /**
     * Builds a response that is always marked valid and lists IBANs, each with a balance flag of
     * true when the request asks for balances and null otherwise. For ALL_PSD2 or
     * AVAILABLE_ACCOUNTS_WITH_BALANCES only the accounts list is used; any other permission merges
     * all three lists.
     */
    public static AccountConsentValidationResponse validateAccountPermissionsForBulkAccounts(UserAccountConsent
                                                                                             accessAccountsLists,
                                                                                             AccountResource
                                                                                             accountResource,
                                                                                             AccountConsentValidationRequest
                                                                                             request) {
        if (log.isDebugEnabled()) {
            log.debug("Trying to validate permissions for bulk account request");
        }
        PermissionEnum access = accountResource.getPermission();
        AccountConsent accountConsentInfo = accountResource.getAccountConsent();
        AccountConsentValidationResponse response = new AccountConsentValidationResponse(false,
                new AccountValidationInfo());

        AccountValidationInfo accountValidationInfo = new AccountValidationInfo();

        if (!PermissionEnum.ALL_PSD2.equals(access) && !PermissionEnum.AVAILABLE_ACCOUNTS_WITH_BALANCES.equals
                (access)) {
            response.setValidRequest(true);
            accountValidationInfo.setAccountConsentInfo(accountConsentInfo);
            List<AccountInfo> accountList = new ArrayList<>();

            // Balances IBANs go in first without a duplicate check, then accounts and transactions
            // IBANs are added only if not yet present. Example: balances [A], accounts [A, B],
            // transactions [B, C] give A, B, C.
            for (String iban : accessAccountsLists.getBalancesIBANS()) {
                accountList.add(setAccountInfoForBulkAccountRequests(request.getWithBalance(), iban,
                        true));
            }
            for (String iban : accessAccountsLists.getAccountsIBANS()) {
                if (!isIBANDuplicate(iban, accountList)) {
                    accountList.add(setAccountInfoForBulkAccountRequests(request.getWithBalance(), iban,
                            true));
                }
            }
            for (String iban : accessAccountsLists.getTransactionsIBANS()) {
                if (!isIBANDuplicate(iban, accountList)) {
                    accountList.add(setAccountInfoForBulkAccountRequests(request.getWithBalance(), iban,
                            true));
                }
            }
            accountValidationInfo.setAccountList(accountList);
            response.setAccountValidationInfo(accountValidationInfo);
            return response;
        }

        response.setValidRequest(true);
        accountValidationInfo.setAccountConsentInfo(accountConsentInfo);
        response.setAccountValidationInfo(accountValidationInfo);
        List<AccountInfo> accountList = new ArrayList<>();

        for (String iban : accessAccountsLists.getAccountsIBANS()) {
            accountList.add(setAccountInfoForBulkAccountRequests(request.getWithBalance(), iban, true));
        }

        accountValidationInfo.setAccountList(accountList);
        response.setAccountValidationInfo(accountValidationInfo);

        return response;

    }

    /**
     * Linear scan with exact, untrimmed equality against the IBANs collected so far.
     */
    private static boolean isIBANDuplicate(String iban, List<AccountInfo> accountList) {

        for (AccountInfo accountInfo : accountList) {
            if (accountInfo.getIban().equals(iban)) {
                return true;
            }
        }

        return false;
    }


    public static AccountConsentValidationResponse setResponseForSingleAccountRequests(AccountConsent
                                                                                               accountConsentInfo,
                                                                                       boolean isValid,
                                                                                       boolean withBalance,
                                                                                       String accountId,
                                                                                       Boolean isBalanceAccess) {
        AccountConsentValidationResponse response;

        if (withBalance) {
            response = setResponseData(accountId, accountConsentInfo, isBalanceAccess);
        } else {
            response = setResponseData(accountId, accountConsentInfo, null);
        }
        // Must follow setResponseData, which always marks the response valid; this replaces that
        // with the caller's verdict.
        response.setValidRequest(isValid);

        return response;
    }

    /**
     * Wraps one account ID, the consent and a possibly null balance flag into a single-entry
     * response marked valid; the AccountValidationInfo given to the constructor is replaced at
     * once by the populated one.
     */
    public static AccountConsentValidationResponse setResponseData(String accountId,
                                                                   AccountConsent accountConsentInfo,
                                                                   Boolean isBalanceAccess) {
        AccountConsentValidationResponse response = new AccountConsentValidationResponse(false,
                new AccountValidationInfo());
        AccountValidationInfo accountValidationInfo = new AccountValidationInfo();
        AccountInfo accountInfo = new AccountInfo(accountId, isBalanceAccess);
        List<AccountInfo> accountList = new ArrayList<>();
        accountList.add(accountInfo);
        accountValidationInfo.setAccountList(accountList);
        accountValidationInfo.setAccountConsentInfo(accountConsentInfo);
        response.setAccountValidationInfo(accountValidationInfo);
        response.setValidRequest(true);


        return response;
    }

    /**
     * Passing null instead of the flag when balances were not requested keeps "not requested"
     * distinct from false.
     */
    public static AccountInfo setAccountInfoForBulkAccountRequests(boolean withBalance, String iban,
                                                                   Boolean isBalancePermission) {
        if (withBalance) {
            return new AccountInfo(iban, isBalancePermission);
        } else {
            return new AccountInfo(iban, null);
        }
    }

    /**
     * A missing or empty value counts as expired. Otherwise the consent is expired once now passes
     * midnight UTC of the valid-until date, or once 90 days have run from midnight UTC of the
     * update date; the <= test makes exactly 90 days expired.
     */
    public static boolean isConsentExpired(String expDateVal, String updatedTimeVal) throws ParseException {
        if (expDateVal == null || expDateVal.isEmpty() || updatedTimeVal == null || updatedTimeVal.isEmpty()) {
            return true;
        }
        Date expDate = fromISO8601UTC(expDateVal);
        Date currDate = new Date();
        Date updatedTime = fromISO8601UTC(updatedTimeVal);

        Date expTimeAfter90Days = addDays(updatedTime, 90);

        if (currDate.getTime() > expDate.getTime()) {
            return true;
        }
        return expTimeAfter90Days.getTime() <= currDate.getTime();

    }

    /**
     * Only the leading yyyy-MM-dd part is parsed, so any time or offset text after it is ignored
     * and the result is midnight UTC of that day. The overridden parse first drops a colon sitting
     * just before two final digits, turning a trailing +05:30 into +0530. Input that does not
     * start with a date throws ParseException.
     */
    public static Date fromISO8601UTC(String dateStr) throws ParseException {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd") {

            @Override
            public Date parse(String source, ParsePosition pos) {
                return super.parse(source.replaceFirst(":(?=[0-9]{2}$)", ""), pos);
            }
        };
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat.parse(dateStr);
    }

    public static Date addDays(Date d, int days) {
        // Alters and returns the same Date instance. The 1000L factor keeps the product in long;
        // in int arithmetic 90 days (7,776,000,000 ms) would overflow.
        d.setTime(d.getTime() + days * 1000L * 60L * 60L * 24L);
        return d;
    }

}
