package com.miverex.finance.open.banking.event.notifications.uk300.common.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.event.notifications.uk300.common.dto.OBError1DTO;
import com.miverex.finance.open.banking.event.notifications.uk300.common.dto.OBErrorResponse1DTO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Common methods.
 */
public class CommonUtil {

    /**
     * This method is used to get the json string of a data object.
     *
     * @param modelObject model object
     * @return JSON String
     */
    public static String toJSON(Object modelObject) {

        // A UPPER_CAMEL_CASE policy writes Java field errorCode as "ErrorCode" in the JSON. Gson
        // omits null fields by default, so unset properties are absent, not null.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

        String json = gson.toJson(modelObject);
        return json;
    }


    /**
     * This method is used to build an ErrorResponse DTO as JSON.
     *
     * @param code         High Level Code
     * @param msg          High Level Message
     * @param lowLevelCode Low Level Error Code
     * @param lowLevelMsg  Low Level Error Message
     * @param path         Error path
     * @return JSON string of the OBErrorResponse1DTO Object
     */

    public static String getErrorDTO(String code, String msg,
                                     String lowLevelCode, String lowLevelMsg, String path) {
        // A fresh random UUID per call, so every error response carries a distinct Id.
        String errorId = UUID.randomUUID().toString();
        OBErrorResponse1DTO errorDTO = new OBErrorResponse1DTO();
        OBError1DTO errorListItemDTO = new OBError1DTO();
        // The response always contains exactly one error item, built from the low-level code,
        // message and path.
        List<OBError1DTO> errorList = new ArrayList<OBError1DTO>();

        errorListItemDTO.setErrorCode(lowLevelCode);
        errorListItemDTO.setMessage(lowLevelMsg);
        errorListItemDTO.setPath(path);
        // With Gson's default null handling, Url is left out of the JSON entirely.
        errorListItemDTO.setUrl(null);
        errorList.add(errorListItemDTO);
        errorDTO.setCode(code);
        errorDTO.setId(errorId);
        errorDTO.setMessage(msg);
        errorDTO.setErrors(errorList);

        return toJSON(errorDTO);
    }

    /**
     * This function use to instructing system, based on the spec versions,
     * whether a specific request which created in one version can be used
     * in another version or not.
     *
     * @param requestSpecVersion - Request spec version which try to access the function
     * @param createdSpecVersion - Created spec version of the consent
     * @return true, if can accessible through the requested spec version
     */
    public static boolean canAccessViaRequestedSpecVersion(String requestSpecVersion, String createdSpecVersion) {

        // Stays null for any created version other than UK110, UK200 or UK300, including null, and
        // the method then returns false.
        String supportedSpecsToRequest = null;


        if ("UK110".equals(createdSpecVersion)) {
            supportedSpecsToRequest = UKSpecConfigParser.getInstance().getUK110SupportedSpecsToRequest();
        }

        if ("UK200".equals(createdSpecVersion)) {
            supportedSpecsToRequest = UKSpecConfigParser.getInstance().getUK200SupportedSpecsToRequest();
        }

        if ("UK300".equals(createdSpecVersion)) {
            supportedSpecsToRequest = UKSpecConfigParser.getInstance().getUK300SupportedSpecsToRequest();
        }

        if (supportedSpecsToRequest != null) {
            // Splitting on "|" drops empty tokens, e.g. "UK200||UK300" gives ["UK200", "UK300"].
            // An empty setting yields no specs and so false.
            String[] specs = StringUtils.split(supportedSpecsToRequest, "|");
            for (String spec : specs) {
                // Exact, case-sensitive match. requestSpecVersion must be non-null whenever at
                // least one spec is configured, or this line throws NullPointerException.
                if (requestSpecVersion.equals(spec)) {
                    return true;
                }
            }
        }
        return false;
    }
}
