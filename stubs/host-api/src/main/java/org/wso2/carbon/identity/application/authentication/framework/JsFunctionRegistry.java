package org.wso2.carbon.identity.application.authentication.framework;

/**
 * Stand-in for the identity server's registry of functions that adaptive-authentication scripts
 * call by name.
 */
public interface JsFunctionRegistry {

    /**
     * The script subsystems a function is registered for.
     */
    enum Subsystem {
        SEQUENCE_HANDLER
    }

    /**
     * @param subsystem the subsystem
     * @param functionName the name scripts call
     * @param function the function object
     */
    void register(Subsystem subsystem, String functionName, Object function);

    /**
     * @param subsystem the subsystem
     * @param functionName the name to remove
     */
    void deRegister(Subsystem subsystem, String functionName);
}
