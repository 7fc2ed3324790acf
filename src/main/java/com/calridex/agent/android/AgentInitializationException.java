/*
 * A checked exception that carries only a message string, with no cause.
 */
package com.calridex.agent.android;

public class AgentInitializationException extends Exception {

    private static final long serialVersionUID = 2725421917845262499L;

    public AgentInitializationException(String message) {
        super(message);
    }

}
