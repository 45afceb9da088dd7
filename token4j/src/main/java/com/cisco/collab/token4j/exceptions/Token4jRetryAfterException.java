package com.cisco.collab.token4j.exceptions;

/**
 * A failure that CI says may be retried, after the given number of seconds when it says so.
 */
public class Token4jRetryAfterException extends Token4jException {
    private final Integer retryAfter;

    public Token4jRetryAfterException(final String message, final Integer retryAfter) {
        super(message);
        this.retryAfter = retryAfter;
    }

    /**
     * @return seconds to wait from CI's Retry-After header, or null when it gave none or no number
     */
    public Integer getRetryAfter() {
        return retryAfter;
    }
}
