package com.cisco.collab.token4j.exceptions;

/**
 * Failure to get, refresh or revoke a token.
 */
public class Token4jException extends Exception {

    public Token4jException(final String message) {
        super(message);
    }

    public Token4jException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
