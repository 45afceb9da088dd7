package com.cisco.collab.token4j;

import java.util.UUID;

/**
 * Mutable {@link TokenAuth} of a user, with an optional new password for a password change.
 */
public class TokenAuthImpl implements TokenAuth {
    private final String userName;
    private final String password;
    private UUID orgId;
    private String newPassword;

    public TokenAuthImpl(final String userName, final String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public UUID getOrgId() {
        return orgId;
    }

    public void setOrgId(final UUID orgId) {
        this.orgId = orgId;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    /**
     * @return the password to set when CI demands a change, or null
     */
    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(final String newPassword) {
        this.newPassword = newPassword;
    }

    /**
     * @return false: user credentials are not an admin account
     */
    @Override
    public boolean isAdminUser() {
        return false;
    }
}
