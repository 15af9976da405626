package com.miverex.finance.open.banking.common.config.uk;

import com.miverex.finance.open.banking.common.exception.OpenBankingRuntimeException;

import java.nio.file.Paths;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration parser class for Open banking (UK specification version 2.00).
 */
public class UKSpecV200ConfigParser extends UKSpecConfigParser {

    /**
     * These static fields hide the parent's, so this singleton and its lock are independent of
     * both the parent and the v1.00 parser.
     */
    private static final Object lock = new Object();
    private static volatile UKSpecV200ConfigParser parser = null;
    private static Log log = LogFactory.getLog(UKSpecV200ConfigParser.class);

    /**
     * The implicit super() call runs the parent's UK validations, so a missing UK section or
     * financial id throws here.
     */
    private UKSpecV200ConfigParser() {

        // Add validations for the mandatory configurations for UK v2.00 if needed.
    }

    /**
     * Singleton interface.
     *
     * @return ConfigParser instance
     */
    public static UKSpecV200ConfigParser getInstance() {
        // This hides the parent's getInstance, so calls through this class return and cache a
        // UKSpecV200ConfigParser.
        if (parser == null) {
            synchronized (lock) {
                if (parser == null) {
                    parser = new UKSpecV200ConfigParser();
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
    public static UKSpecV200ConfigParser getInstance(String filePath) {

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
