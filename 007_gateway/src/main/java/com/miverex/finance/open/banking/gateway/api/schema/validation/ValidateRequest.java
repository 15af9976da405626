package com.miverex.finance.open.banking.gateway.api.schema.validation;

import com.atlassian.oai.validator.OpenApiInteractionValidator;
import com.atlassian.oai.validator.report.LevelResolver;
import com.atlassian.oai.validator.report.ValidationReport;
import com.miverex.finance.open.banking.gateway.api.schema.validation.model.RequestValidation;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class for request schema validation.
 */
public abstract class ValidateRequest {

    public static Map<String, OpenApiInteractionValidator> getSwaggerMap() {
        return swaggerMap;
    }

    private static Map<String, OpenApiInteractionValidator> swaggerMap = new HashMap<>();

    /**
     * Add swagger definition to swagger map. Only one entry is kept per API; an existing
     * entry stored under a different key is replaced.
     *
     * @param swaggerString Swagger string in JSON format
     * @param swaggerMapKey Map entry key for the swagger definition
     */
    public static void addSwaggerToMap(String swaggerString, String swaggerMapKey) {
        String apiName = swaggerMapKey.split("TIMESTAMP")[0];
        boolean isSwaggerExist = false;
        for (Map.Entry<String, OpenApiInteractionValidator> swaggerMapEntry : getSwaggerMap()
                .entrySet()) {
            if (!swaggerMapEntry.getKey().split("TIMESTAMP")[0].equals(apiName)) {
                continue;
            }
            isSwaggerExist = true;
            if (!swaggerMapKey.equals(swaggerMapEntry.getKey())) {
                getSwaggerMap().remove(swaggerMapEntry.getKey());
                getSwaggerMap().put(swaggerMapKey,
                        OpenApiInteractionValidator.createFor(swaggerString).withLevelResolver(
                                LevelResolver.create().withLevel("validation.request", ValidationReport.Level.ERROR)
                                        .build()).build());
            }
            break;
        }
        if (!isSwaggerExist) {
            getSwaggerMap().put(swaggerMapKey,
                    OpenApiInteractionValidator.createFor(swaggerString).withLevelResolver(
                            LevelResolver.create().withLevel("validation.request", ValidationReport.Level.ERROR)
                                    .build()).build());
        }
    }

    /**
     * Validate the request against the swagger definition
     *
     * @param requestValidation Request details(Resource path, Headers, Payload, Http method, content type) and
     *                          swagger definition object
     * @return A validation report object
     */
    public abstract ValidationReport validateRequest(RequestValidation requestValidation);

    /**
     * Retrieve the validation error messages from the validation report and return in JSON format
     *
     * @param report ValidationReport which contains the error details
     * @return Error details in JSON format
     */
    public abstract String getErrors(ValidationReport report);

    /**
     * Creates an internal error object with the given error message
     *
     * @param errorMessage Error message needed to be sent to client
     * @return The internal error object in JSON format
     */
    public abstract String getInternalError(String errorMessage);
}
