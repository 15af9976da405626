package org.wso2.carbon.identity.base;

/**
 * Stand-in for the identity server's base unchecked exception, which its tenant lookups throw.
 */
public class IdentityRuntimeException extends RuntimeException {
}
