package com.miverex.finance.open.banking.common.config.berlin;

import com.miverex.finance.open.banking.common.exception.OpenBankingRuntimeException;

import java.nio.file.Paths;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * caching class for BerlinV100 config parser.
 */
public class BerlinV100ConfigParser extends BerlinSpecConfigParser {

    private static final Object lock = new Object();
    private static volatile BerlinV100ConfigParser parser = null;
    private static Log log = LogFactory.getLog(BerlinSpecConfigParser.class);

    /**
     * Initiate BerlinV100ConfigParser instance
     */
    private BerlinV100ConfigParser() {
    }

    /**
     * Returns the singleton BerlinV100ConfigParser instance.
     *
     * @return BerlinV100ConfigParser object
     */
    public static BerlinV100ConfigParser getInstance() {

        if (parser == null) {
            synchronized (lock) {
                if (parser == null) {
                    parser = new BerlinV100ConfigParser();

                }
            }
        }

        return parser;
    }

    /**
     * Returns the singleton Open Banking ConfigParser for a custom xmlPath.
     *
     * @param filePath custom file path
     * @return BerlinV100ConfigParser
     */
    public static BerlinV100ConfigParser getInstance(String filePath) {

        if (!filePath.endsWith(String.valueOf(Paths.get("finance", "open-banking.xml")))) {
            log.warn(String.format("Path %s is not a valid path to read configuration.", filePath));
            throw OpenBankingRuntimeException.error(String.format("" +
                    "Path %s is not valid to read configuration.of open-banking.xml.", filePath));
        }

        setConfigFilePath(filePath);
        return getInstance();
    }
}
