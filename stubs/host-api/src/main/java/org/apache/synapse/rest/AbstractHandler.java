package org.apache.synapse.rest;

/**
 * Stand-in for the gateway fork's base class of API handlers.
 */
public abstract class AbstractHandler implements Handler {
}
