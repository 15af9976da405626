package com.miverex.finance.open.banking.event.notifications.uk300.common.util;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@code ValidationUtil} Contains validation functions.
 */
public class ValidationUtil {
    private static final Log log = LogFactory.getLog(ValidationUtil.class);

    /**
     * Validate x-fapi-financial-id.
     *
     * @param xfapiId - x-fapi-financial-id of the request
     * @return - is validated or not
     */
    public static boolean validateXFapiFinancialId(String xfapiId) {

        // Case-insensitive comparison against the configured id. A null header value returns false
        // rather than throwing.
        return UKSpecConfigParser.getInstance().getXFapiFinancialId().equalsIgnoreCase(xfapiId);
    }

    /**
     * This method is to check the deployed specification.
     *
     * @return true if the deployed specification in the deployment is UK.
     */
    public static boolean isDeployedSpecUK() {
        String spec = CommonConfigParser.getInstance().getDeployedSpecification();
        // The guard avoids building the concatenated message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Checking the deployed specification in the deployment.The deployed spec is:" + spec);
        }
        // Case-insensitive, and a null or missing setting yields false.
        return "UK".equalsIgnoreCase(spec);
    }
}
