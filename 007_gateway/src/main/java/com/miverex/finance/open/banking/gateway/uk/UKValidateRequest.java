/*
 * Validates an incoming request against the swagger definition chosen by its key and reports
 * failures in the UK error format. validateRequest copies the method, path, headers, content type
 * and body into a SimpleRequest and runs the matching OpenApiInteractionValidator. getErrors turns
 * the resulting report into a 400 error JSON, and getInternalError gives a 500 error JSON.
 */
package com.miverex.finance.open.banking.gateway.uk;

import com.atlassian.oai.validator.OpenApiInteractionValidator;
import com.atlassian.oai.validator.model.SimpleRequest;
import com.atlassian.oai.validator.report.ValidationReport;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miverex.finance.open.banking.gateway.api.schema.validation.ValidateRequest;
import com.miverex.finance.open.banking.gateway.api.schema.validation.model.RequestValidation;
import com.miverex.finance.open.banking.gateway.jws.models.UK300.ErrorDTO;
import com.miverex.finance.open.banking.gateway.jws.models.UK300.ErrorListItemDTO;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Request schema validation of the UK specification, with errors in the UK error format.
 */
public class UKValidateRequest extends ValidateRequest {

    private static final Log log = LogFactory.getLog(UKValidateRequest.class);

    @Override
    public ValidationReport validateRequest(RequestValidation requestValidation) {

        SimpleRequest.Builder builder = new SimpleRequest.Builder(requestValidation.getHttpMethod(),
                requestValidation.getResourcePath());
        if (requestValidation.getRequestHeaders() != null) {
            // The header map is untyped, so each entry is cast and both sides go through
            // String.valueOf. A null header value is therefore sent as the text "null".
            for (Object header : requestValidation.getRequestHeaders().entrySet()) {
                Map.Entry entry = (Map.Entry) header;
                builder.withHeader(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        // The content type and the body are added only when present, so a request without a body
        // is validated with none.
        if (requestValidation.getContentType() != null) {
            builder.withContentType(requestValidation.getContentType());
        }
        if (requestValidation.getRequestPayload() != null) {
            builder.withBody(requestValidation.getRequestPayload());
        }
        // The definition is looked up by the request's swagger key in the map that ValidateRequest
        // holds.
        OpenApiInteractionValidator validator = getSwaggerMap().get(requestValidation.getSwaggerMapKey());
        return validator.validateRequest(builder.build());
    }

    @Override
    public String getErrors(ValidationReport report) {

        // A report without errors gives an empty string, so a non-empty result always means the
        // request failed validation.
        if (!report.hasErrors()) {
            return "";
        }
        ErrorDTO errorDTO = new ErrorDTO();
        errorDTO.setCode("400 BadRequest");
        errorDTO.setMessage("Request schema validation failed");
        for (ValidationReport.Message message : report.getMessages()) {
            // Only ERROR-level messages are listed; warnings and informational messages are
            // dropped. Each listed error gets the same code, UK.OBIE.Field.Invalid.
            if (message.getLevel() == ValidationReport.Level.ERROR) {
                ErrorListItemDTO errorItem = new ErrorListItemDTO().code("UK.OBIE.Field.Invalid");
                errorItem.setMessage(message.getMessage());
                errorDTO.addErrorItem(errorItem);
            }
        }
        return toJson(errorDTO);
    }

    @Override
    public String getInternalError(String errorMessage) {

        ErrorDTO errorDTO = new ErrorDTO();
        errorDTO.setCode("500 Internal Server Error");
        errorDTO.setMessage(errorMessage);
        // The message appears both at the top level and in the single error item.
        ErrorListItemDTO errorItem = new ErrorListItemDTO().code("UK.OBIE.UnexpectedError");
        errorItem.setMessage(errorMessage);
        errorDTO.addErrorItem(errorItem);
        return toJson(errorDTO);
    }

    private String toJson(ErrorDTO errorDTO) {

        try {
            // The JsonProperty annotations give the names Code, Message and Errors, and NON_NULL
            // leaves out fields that were never set.
            return new ObjectMapper().writeValueAsString(errorDTO);
        } catch (JsonProcessingException e) {
            log.error("Error while mapping the error to json", e);
            // On a mapping failure the caller still gets valid JSON, an empty object, instead of
            // an exception.
            return "{}";
        }
    }
}
