package com.cisco.collab.token4j;

/**
 * Token scopes; the text of each is the scope sent to CI.
 */
public enum TokenScope {

    CISCOUC_ADMIN("ciscouc:admin"),
    IDENTITY_CONFIG("Identity:Config"),
    IDENTITY_ORGANIZATION("Identity:Organization"),
    IDENTITY_SCIM("Identity:SCIM");

    private final String text;

    private TokenScope(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
