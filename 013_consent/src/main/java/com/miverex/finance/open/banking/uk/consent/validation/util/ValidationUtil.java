/*
 * Decides whether a consent's permissions cover a requested account-information URL, and builds
 * payment data from a set-up response and a consent. validateAccountPermissions first matches the
 * last URL segment against a fixed list of resource names. If that fails, it uses the position of
 * 'accounts' or 'statements' within the path. The two payment helpers read the debtor account and
 * the instructed amount from their inputs. All methods are static and keep no state beyond the
 * constants and the logger.
 */
package com.miverex.finance.open.banking.uk.consent.validation.util;

import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PermissionsEnum;
import com.miverex.finance.open.banking.uk.consent.validation.model.PaymentInfo;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility to provide the functionality related to validation endpoint.
 */
public class ValidationUtil {

    private static final String ACCOUNTS = "accounts";
    private static final String PRODUCTS = "products";
    private static final String PRODUCT = "product";
    private static final String TRANSACTIONS = "transactions";
    private static final String BENEFICIARIES = "beneficiaries";
    private static final String DIRECT_DEBITS = "direct-debits";
    private static final String STANDING_ORDERS = "standing-orders";
    private static final String BALANCES = "balances";
    private static final String OFFERS = "offers";
    private static final String PARTY = "party";
    private static final String PARTIES = "parties";
    private static final String SCHEDULED_PAYMENTS = "scheduled-payments";
    private static final String STATEMENTS = "statements";
    private static final String FILE = "file";
    /**
     * Offsets from the index of 'accounts' or 'statements' to the URL's segment count, used to
     * tell, for example, 'accounts' apart from 'accounts/{accountId}'.
     */
    private static final int ONE_SEGMENT = 1;
    private static final int TWO_SEGMENTS = 2;
    private static final int THREE_SEGMENTS = 3;
    /**
     * Resource names handled by the switch below; 'accounts' and 'file' are absent, so they fall
     * through to the path-position checks.
     */
    private static final List<String> requestUrls = Arrays.asList(PRODUCTS, TRANSACTIONS, BENEFICIARIES,
            DIRECT_DEBITS, STANDING_ORDERS, BALANCES, PRODUCT, STATEMENTS, OFFERS, PARTY, PARTIES,
            SCHEDULED_PAYMENTS);

    private static final Log log = LogFactory.getLog(ValidationUtil.class);

    /**
     * Method used to validate if the consented set of permissions has all the required set of permissions
     * to access the requested resource.
     *
     * @param requestedURL The URL of the request that was received.
     * @param permissions  The consented permissions.
     * @return Whether validation passed or failed.
     */
    public static boolean validateAccountPermissions(String requestedURL, List<String> permissions) {

        if (log.isDebugEnabled()) {
            log.debug("Trying to validate permissions...");
            log.debug("Requested URL: " + requestedURL);
        }

        // A null URL skips all the checks and ends in the false result at the bottom.
        if (requestedURL != null) {
            // Splitting on '/' keeps a leading empty segment:
            // '/aisp/accounts/123/transactions?x=1' gives ['', 'aisp', 'accounts', '123',
            // 'transactions?x=1'], which has size 5.
            List<String> pathList = Arrays.asList(requestedURL.split("/"));
            int numberOfSegmentsInURL = pathList.size();

            // The query string is dropped by keeping the text before the first '?', so the example
            // above yields 'transactions'.
            String requestedResource = Arrays.asList(pathList.get(numberOfSegmentsInURL - 1).split("\\?")).get(0);
            if (log.isDebugEnabled()) {
                log.debug("Resource name before: " + requestedResource);
            }

            // Every branch that returns calls contains on permissions, so a non-null URL needs a
            // non-null permission list.
            if (requestUrls.contains(requestedResource)) {
                switch (requestedResource) {
                    case PRODUCTS:
                    case PRODUCT:
                        // The plural and singular product paths need the same products permission.
                        return permissions.contains(PermissionsEnum.READPRODUCTS.toString());
                    case TRANSACTIONS:
                        // Needs both a detail level and a direction. READTRANSACTIONSBASIC with
                        // READTRANSACTIONSCREDITS passes. READTRANSACTIONSDETAIL alone fails,
                        // because neither credits nor debits is granted.
                        return (
                                permissions.contains(PermissionsEnum.READTRANSACTIONSBASIC.toString()) ||
                                        permissions.contains(PermissionsEnum.READTRANSACTIONSDETAIL.toString()))
                                && (permissions.contains(PermissionsEnum.READTRANSACTIONSCREDITS.toString()) ||
                                    permissions.contains(PermissionsEnum.READTRANSACTIONSDEBITS.toString()));
                    case BENEFICIARIES:
                        // Either basic or detail grants access, as it does for standing orders,
                        // statements and scheduled payments below.
                        return permissions.contains(PermissionsEnum.READBENEFICIARIESBASIC.toString())
                                || permissions.contains(PermissionsEnum.READBENEFICIARIESDETAIL.toString());
                    case DIRECT_DEBITS:
                        return permissions.contains(PermissionsEnum.READDIRECTDEBITS.toString());
                    case STANDING_ORDERS:
                        return permissions.contains(PermissionsEnum.READSTANDINGORDERSBASIC.toString())
                                || permissions.contains(PermissionsEnum.READSTANDINGORDERSDETAIL.toString());
                    case BALANCES:
                        return permissions.contains(PermissionsEnum.READBALANCES.toString());
                    case STATEMENTS:
                        return permissions.contains(PermissionsEnum.READSTATEMENTSBASIC.toString())
                                || permissions.contains(PermissionsEnum.READSTATEMENTSDETAIL.toString());
                    case OFFERS:
                        return permissions.contains(PermissionsEnum.READOFFERS.toString());
                    case PARTY:
                    case PARTIES: //  Handles situation where the party api is for the psu, not on an account basis.
                        // Looks three segments back from the end. '/aisp/accounts/123/party'
                        // splits to size 5 with 'accounts' at index 2, so READPARTY is needed.
                        // '/aisp/party' has no 'accounts' segment and needs READPARTYPSU.
                        if (pathList.contains(ACCOUNTS) &&
                                (pathList.get(numberOfSegmentsInURL - 3) != null) &&
                                pathList.get(numberOfSegmentsInURL - 3).equals(ACCOUNTS)) {
                            //  Checks the accounts/{accountId}/[party|parties] url.
                            return permissions.contains(PermissionsEnum.READPARTY.toString());
                        } else {
                            // Checked the parties/ url.
                            return permissions.contains(PermissionsEnum.READPARTYPSU.toString());
                        }
                    case SCHEDULED_PAYMENTS:
                        return permissions.contains(PermissionsEnum.READSCHEDULEDPAYMENTSBASIC.toString())
                                || permissions.contains(PermissionsEnum.READSCHEDULEDPAYMENTSDETAIL.toString());
                    default:
                        break;
                }
            } else {
                // Accounts url handling
                int accountsIndex = pathList.indexOf(ACCOUNTS);

                // accounts or accounts/{accountId}, where 'accounts' is the last or second last segment
                if (((accountsIndex + ONE_SEGMENT) == numberOfSegmentsInURL) ||
                        ((accountsIndex + TWO_SEGMENTS) == numberOfSegmentsInURL)) {
                    // Reached when the first 'accounts' segment is last or second-last, as in
                    // '/aisp/accounts' (size 3, index 2) or '/aisp/accounts/123' (size 4). Either
                    // basic or detail account access is enough.
                    return (permissions.contains(PermissionsEnum.READACCOUNTSBASIC.toString()) ||
                            permissions.contains(PermissionsEnum.READACCOUNTSDETAIL.toString()));
                }

                // A final 'statements' segment was already handled by the switch, so this covers
                // deeper statement paths; indexOf gives -1 when the segment is absent.
                int statementsIndex = pathList.indexOf(STATEMENTS);
                //  Handles the statement file variant, statements/{statementId}/file, where 'statements' is the
                //  third last segment in the URL.
                if (((statementsIndex + THREE_SEGMENTS) == numberOfSegmentsInURL) &&
                        (FILE.equals(requestedResource))) {
                    // '/aisp/accounts/123/statements/456/file' splits to size 7 with 'statements'
                    // at index 4, and 4 + 3 = 7. Downloading the file needs the detail permission,
                    // and basic alone is refused.
                    return permissions.contains(PermissionsEnum.READSTATEMENTSDETAIL.toString());
                } else if ((statementsIndex + TWO_SEGMENTS) == numberOfSegmentsInURL) { //  Handles statements/{statementId}.
                    // '/aisp/accounts/123/statements/456' has size 6, and 4 + 2 = 6, so either
                    // statement permission is enough.
                    return permissions.contains(PermissionsEnum.READSTATEMENTSDETAIL.toString())
                            || permissions.contains(PermissionsEnum.READSTATEMENTSBASIC.toString());
                }
            }
        }

        // Logs the URL and the whole permission list before refusing. Any URL not matched above,
        // including a null one, ends here.
        if (log.isDebugEnabled()) {
            log.debug("Validation of permissions failed for resource: " + requestedURL +
                    "\nPermissions: " + permissions);
        }

        return false;
    }

    /**
     * Combines two sources. The debtor account identification comes from the consent, while the
     * amount and currency come from the set-up response's instructed amount. Every object along
     * both getter chains must be non-null, or a NullPointerException is thrown.
     */
    public static PaymentInfo getPaymentFundsConfirmationInfo(PaymentSetUpResponse setUpResponse,
                                                              AdvancedPaymentConsent paymentConsent) {
        PaymentInfo paymentInfo = new PaymentInfo();
        paymentInfo.setIdentification(
                paymentConsent.getDebtorAccount().getIdentification());

        paymentInfo.setAmount(
                setUpResponse.getData().getInitiation().getInstructedAmount().getAmount());
        paymentInfo.setCurrency(
                setUpResponse.getData().getInitiation().getInstructedAmount().getCurrency());

        return paymentInfo;
    }

    /**
     * Method to determine if the account id used to initiate the payment is an identification.
     *
     * @param setUpResponse The set up response.
     * @param paymentConsent The payment consent.
     * @return The account id type. Either identification, or account id.
     */
    public static AccountIdTypeEnum getAccountIDType(PaymentSetUpResponse setUpResponse,
                                                      AdvancedPaymentConsent paymentConsent) {
        // When the set-up initiation has no debtor account or no identification, the payment is
        // treated as keyed by account id.
        if (setUpResponse.getData().getInitiation().getDebtorAccount() == null ||
                setUpResponse.getData().getInitiation().getDebtorAccount().getIdentification() == null) {

            return AccountIdTypeEnum.ACCOUNT_ID;
        } else if (setUpResponse.getData().getInitiation().getDebtorAccount().getIdentification()
                .equals(paymentConsent.getDebtorAccount().getIdentification())) {

            // The set-up identification equals the consent's debtor identification. The consent
            // must have a debtor account for this comparison, or it throws.
            return AccountIdTypeEnum.IDENTIFICATION;
        } else {

            // A present but different identification also yields ACCOUNT_ID, so IDENTIFICATION
            // comes only from an equal match.
            return AccountIdTypeEnum.ACCOUNT_ID;
        }
    }
}
