/*
 * Stand-in for the provisioner library, which no registry serves: only the members that FunctionalTestSetup calls,
 * creating CI customers and users through the CI stand-in (stubs/ci-server).
 */
package com.cisco.collab.provisioner.cis.beans;

/**
 * A CI customer (org) to create.
 */
public class ProvisionCisCustomer {
    private String name;
    private String orgId;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(final String orgId) {
        this.orgId = orgId;
    }
}
