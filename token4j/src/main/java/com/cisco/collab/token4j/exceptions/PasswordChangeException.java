package com.cisco.collab.token4j.exceptions;

/**
 * CI demands a password change.
 */
public class PasswordChangeException extends Token4jException {

    public PasswordChangeException(final String message) {
        super(message);
    }
}
