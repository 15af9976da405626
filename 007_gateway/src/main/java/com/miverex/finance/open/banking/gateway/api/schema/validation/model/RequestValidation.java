package com.miverex.finance.open.banking.gateway.api.schema.validation.model;

import java.util.Map;

/**
 * Request details (resource path, headers, payload, HTTP method, content type) and the key of the
 * swagger definition the request is validated against.
 */
public class RequestValidation {

    private String resourcePath;
    private String httpMethod;
    private String requestPayload;
    private Map requestHeaders;
    private String contentType;
    private String swaggerMapKey;

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getRequestPayload() {
        return requestPayload;
    }

    public void setRequestPayload(String requestPayload) {
        this.requestPayload = requestPayload;
    }

    public Map getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return key of the swagger definition in {@code ValidateRequest.getSwaggerMap()}
     */
    public String getSwaggerMapKey() {
        return swaggerMapKey;
    }

    public void setSwaggerMapKey(String swaggerMapKey) {
        this.swaggerMapKey = swaggerMapKey;
    }
}
