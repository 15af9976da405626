package com.miverex.finance.open.banking.common.config.uk;

import com.miverex.finance.open.banking.common.exception.OpenBankingRuntimeException;

import java.nio.file.Paths;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration parser class for Open banking (UK specification version 1.00).
 */
public class UKSpecV100ConfigParser extends UKSpecConfigParser {

    /**
     * These static fields hide the parent's, so this singleton and its lock are separate from the
     * UKSpecConfigParser instance.
     */
    private static final Object lock = new Object();
    private static volatile UKSpecV100ConfigParser parser = null;
    private static Log log = LogFactory.getLog(UKSpecV100ConfigParser.class);

    /**
     * The implicit super() call runs the parent constructor, so the UK section and
     * UK.XFAPIFinancialId checks still apply and can throw here.
     */
    private UKSpecV100ConfigParser() {

        // Add validations for the mandatory configurations for UK v1.00 if needed.
    }

    /**
     * Singleton interface.
     *
     * @return ConfigParser instance
     */
    public static UKSpecV100ConfigParser getInstance() {
        // This hides the parent's getInstance, so calls through this class return and cache a
        // UKSpecV100ConfigParser.
        if (parser == null) {
            synchronized (lock) {
                if (parser == null) {
                    parser = new UKSpecV100ConfigParser();
                }
            }
        }
        return parser;
    }

    /**
     * Overriding getter method with filePath.
     *
     * @return ConfigParser instance
     */
    public static UKSpecV100ConfigParser getInstance(String filePath) {

        if (!filePath.endsWith(String.valueOf(Paths.get("finance", "open-banking.xml")))) {
            log.warn(String.format("Path %s is not a valid path to read configuration.", filePath));
            throw OpenBankingRuntimeException.error(
                    String.format("Path %s is not valid to read configuration."
                            + "of open-banking.xml.", filePath));
        } else {
            // The path is set before construction, so only a first build is sure to read it.
            setConfigFilePath(filePath);
            return getInstance();
        }
    }

}
