/*
 * Stand-in for the provisioner library, which no registry serves: only the members that FunctionalTestSetup calls,
 * creating CI customers and users through the CI stand-in (stubs/ci-server).
 */
package com.cisco.collab.provisioner.cis.beans;

/**
 * A CI user to create in its customer's org.
 */
public class ProvisionCisUser {
    private String email;
    private String password;
    private String orgId;
    private boolean admin;
    private Integer accountExpiration;
    private boolean mustChangePassword;

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(final String orgId) {
        this.orgId = orgId;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(final boolean admin) {
        this.admin = admin;
    }

    /**
     * @return days until the password expires, or null
     */
    public Integer getAccountExpiration() {
        return accountExpiration;
    }

    public void setAccountExpiration(final Integer accountExpiration) {
        this.accountExpiration = accountExpiration;
    }

    public boolean isMustChangePassword() {
        return mustChangePassword;
    }

    public void setMustChangePassword(final boolean mustChangePassword) {
        this.mustChangePassword = mustChangePassword;
    }
}
