package com.cisco.collab.token4j.exceptions;

/**
 * A new password was given, but CI did not offer a password change.
 */
public class PasswordNotChangedException extends Token4jException {

    public PasswordNotChangedException(final String message) {
        super(message);
    }
}
