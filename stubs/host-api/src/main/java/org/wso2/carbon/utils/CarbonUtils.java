package org.wso2.carbon.utils;

import java.nio.file.Paths;

/**
 * Stand-in for the host's CarbonUtils: the server's configuration folder, under carbon.home.
 */
public class CarbonUtils {

    /**
     * @return the configuration folder, carbon.home/repository/conf
     */
    public static String getCarbonConfigDirPath() {
        return Paths.get(System.getProperty("carbon.home", "."), "repository", "conf").toString();
    }

    /**
     * The host checks the caller's permission here; the stand-in host runs trusted code only.
     */
    public static void checkSecurity() {
    }
}
