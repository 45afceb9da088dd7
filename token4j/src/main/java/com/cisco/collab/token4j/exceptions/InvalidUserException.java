package com.cisco.collab.token4j.exceptions;

/**
 * The user is not known to CI.
 */
public class InvalidUserException extends Token4jException {

    public InvalidUserException(final String message) {
        super(message);
    }
}
