/*
 * Holds only string keys with no logic: three name timestamps for request execution and the
 * backend call, and one names a backend latency value.
 */
package com.miverex.finance.open.banking.management.information.reporting.data.publisher.util;

/**
 * Constants related to WSO2 APIM standard behaviour.
 */
public class APIInvocationConstants {

    public static final String REQUEST_EXECUTION_START_TIME = "request.execution.start.time";

    public static final String BACKEND_REQUEST_END_TIME = "api.ut.backendRequestEndTime";

    public static final String BACKEND_REQUEST_START_TIME = "api.ut.backendRequestTime";

    public static final String BACKEND_LATENCY = "backend_latency";
}
