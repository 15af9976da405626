/*
 * Decides whether a consent's permission strings allow a given account-information request URL.
 * validateAccountPermissions takes the last path segment, minus any query, and if it is a name in
 * requestUrls, a switch maps it to the PermissionsEnum values that admit it. Otherwise the
 * position of the accounts or statements segment in the path picks the check. A null URL, or a
 * path that matches no rule, is logged at debug level and yields false.
 */
package com.miverex.finance.open.banking.uk.consent.validation;

import com.miverex.finance.open.banking.uk.consent.mgt.util.PermissionsEnum;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidationUtil {
    //request url types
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
    private static final String SCHEDULED_PAYMENTS = "scheduled-payments";
    private static final String STATEMENTS = "statements";
    private static final String FILE = "file";

    /**
     * ACCOUNTS and FILE are not listed, so URLs ending in them are decided by segment position in
     * the else branch, not by the switch. Every entry here has a switch case that returns.
     */
    private static final List<String> requestUrls =
            Arrays.asList(PRODUCTS, TRANSACTIONS, BENEFICIARIES, DIRECT_DEBITS, STANDING_ORDERS, BALANCES,
                    PRODUCT, STATEMENTS, OFFERS, PARTY, SCHEDULED_PAYMENTS);

    private static final Log log = LogFactory.getLog(ValidationUtil.class);

    /**
     * All Requested permissions are checked
     *
     * @param requestedURL url which is checked
     * @param permissions  permission list
     * @return permissions are valid or not
     */
    public static boolean validateAccountPermissions(String requestedURL,
                                                     List<String> permissions) {

        String requestedResource;

        if (log.isDebugEnabled()) {
            log.debug("Trying to validate permissions...");
            log.debug("Requested URL: " + requestedURL);
        }

        //Check permissions if not null
        if (requestedURL != null) {
            // A leading slash gives an empty first element: "/accounts/a1/balances" becomes ["",
            // "accounts", "a1", "balances"], size 4. The positional checks below count on that.
            List<String> pathList = Arrays.asList(requestedURL.split("/"));
            int size = pathList.size();
            // split takes a regex, hence the escaped "?": "balances?from=x" becomes "balances".
            // Only this extracted name is stripped; pathList keeps the raw segment text.
            requestedResource = Arrays.asList(pathList.get(size - 1).split("\\?")).get(0);

            if (log.isDebugEnabled()) {
                log.debug("Resource name before: " + requestedResource);
            }

            if (requestUrls.contains(requestedResource)) {

                switch (requestedResource) {
                    case BALANCES:
                        return permissions.contains(PermissionsEnum.READBALANCES.toString());
                    case BENEFICIARIES:
                        return (permissions.contains(PermissionsEnum.READBENEFICIARIESBASIC.toString()) ||
                                permissions.contains(PermissionsEnum.READBENEFICIARIESDETAIL.toString()));
                    case DIRECT_DEBITS:
                        return permissions.contains(PermissionsEnum.READDIRECTDEBITS.toString());
                    case STANDING_ORDERS:
                        return (permissions.contains(PermissionsEnum.READSTANDINGORDERSBASIC.toString()) ||
                                permissions.contains(PermissionsEnum.READSTANDINGORDERSDETAIL.toString()));
                    case TRANSACTIONS:
                        // Needs a basic-or-detail permission and also a credits-or-debits
                        // permission. Holding only READTRANSACTIONSDETAIL, for instance, fails.
                        return ((permissions.contains(PermissionsEnum.READTRANSACTIONSBASIC.toString())
                                || permissions.contains(PermissionsEnum.READTRANSACTIONSDETAIL.toString()))
                                && (permissions.contains(PermissionsEnum.READTRANSACTIONSCREDITS.toString())
                                || permissions.contains(PermissionsEnum.READTRANSACTIONSDEBITS.toString())));
                    case PRODUCT:
                    case PRODUCTS:
                        return permissions.contains(PermissionsEnum.READPRODUCTS.toString());
                    case STATEMENTS:
                        return (permissions.contains(PermissionsEnum.READSTATEMENTSBASIC.toString())
                                || (permissions.contains(PermissionsEnum.READSTATEMENTSDETAIL.toString())));
                    case OFFERS:
                        return permissions.contains(PermissionsEnum.READOFFERS.toString());
                    case PARTY:
                        // Party under an account needs READPARTY, otherwise READPARTYPSU. For
                        // "/accounts/a1/party", size is 4 and element 1 is "accounts", so the
                        // account rule applies. "/party" has no accounts segment, so the && stops
                        // before get is reached.
                        if (pathList.contains(ACCOUNTS)  && pathList.get(size - 3) != null
                            && pathList.get(size - 3).equals(ACCOUNTS)) {
                            return permissions.contains(PermissionsEnum.READPARTY.toString());
                            } else {
                            return permissions.contains(PermissionsEnum.READPARTYPSU.toString());
                        }
                    case SCHEDULED_PAYMENTS:
                        return (permissions.contains(PermissionsEnum.READSCHEDULEDPAYMENTSBASIC.toString())
                                || permissions.contains(PermissionsEnum.READSCHEDULEDPAYMENTSDETAIL.toString()));
                }

            } else {
                    // indexOf gives -1 when the path has no accounts segment.
                    int accountsIndex = pathList.indexOf(ACCOUNTS);

                // /accounts or /accounts/<accountId>
                if (accountsIndex + 1 == size || accountsIndex + 2 == size) {

                    return ((permissions.contains(PermissionsEnum.READACCOUNTSBASIC.toString())))
                            || (permissions.contains(PermissionsEnum.READACCOUNTSDETAIL.toString()));

                } else {
                    int statementsIndex = pathList.indexOf(STATEMENTS);

                    // /statements/<statementId>/file
                    if (((statementsIndex + 3 == size) && FILE.equals(requestedResource))
                            ||
                            // /statements/<statementId>
                            (statementsIndex + 2 == size)) {
                        return permissions.contains(PermissionsEnum.READSTATEMENTSDETAIL.toString());
                    }
                }
            }
        }

        // Reached only for a null URL, or for a path whose last segment is not in requestUrls and
        // which fits neither positional rule.
        if (log.isDebugEnabled()) {
            log.debug("Validation of permissions failed for resource: " + requestedURL +
                    "\nPermissions: " + permissions.toString());
        }
        return false;
    }

}
