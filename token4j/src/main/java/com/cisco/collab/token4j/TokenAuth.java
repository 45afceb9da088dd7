package com.cisco.collab.token4j;

import java.util.UUID;

/**
 * Credentials of the account a token is requested for.
 */
public interface TokenAuth {

    /**
     * @return the org of the account, or null to look the account up without an org
     */
    UUID getOrgId();

    String getUserName();

    String getPassword();

    boolean isAdminUser();
}
