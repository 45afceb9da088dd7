package com.cisco.collab.token4j.events;

import com.cisco.collab.events.AbstractEvent;
import com.cisco.collab.events.EventLevel;
import com.cisco.collab.events.EventType;

/**
 * Warns that the password of an account expires soon.
 */
public class PasswordExpirationEvent extends AbstractEvent {
    private static final String PASSWORD_EXPIRATION = "Security.PasswordExpiration";
    private static final String USER_NAME = "userName";
    private static final String ACCOUNT_EXPIRATION = "accountExpiration";

    /**
     * @param userName           the account whose password expires
     * @param accountExpiration  days until the password expires
     */
    public PasswordExpirationEvent(final String userName, final Integer accountExpiration) {
        getDataParamObj().put(USER_NAME, userName);
        getDataParamObj().put(ACCOUNT_EXPIRATION, accountExpiration);
    }

    @Override
    public String getId() {
        return PASSWORD_EXPIRATION;
    }

    @Override
    public EventLevel getEventLevel() {
        return EventLevel.WARNING;
    }

    @Override
    public EventType getEventType() {
        return EventType.SecurityEvents;
    }
}
