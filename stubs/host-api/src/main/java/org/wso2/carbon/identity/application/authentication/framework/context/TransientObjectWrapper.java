/*
 * Stand-in for the host's identity framework: an object kept in an authentication context for
 * the current request only.
 */
package org.wso2.carbon.identity.application.authentication.framework.context;

/**
 * Wraps an object that the authentication context holds but does not persist.
 *
 * @param <T> type of the wrapped object
 */
public class TransientObjectWrapper<T> {

    private final T wrapped;

    public TransientObjectWrapper(T wrapped) {
        this.wrapped = wrapped;
    }

    public T getWrapped() {
        return wrapped;
    }
}
