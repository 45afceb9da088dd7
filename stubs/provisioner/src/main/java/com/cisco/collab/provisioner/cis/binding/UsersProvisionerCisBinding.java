/*
 * Stand-in for the provisioner library, which no registry serves: only the members that FunctionalTestSetup calls,
 * creating CI customers and users through the CI stand-in (stubs/ci-server).
 */
package com.cisco.collab.provisioner.cis.binding;

import com.cisco.collab.provisioner.cis.beans.ProvisionCisUser;
import com.cisco.collab.provisioner.core.DefaultProvisionerConfig;

/**
 * Creates users in CI.
 */
public class UsersProvisionerCisBinding extends CisBinding<ProvisionCisUser> {

    public UsersProvisionerCisBinding(final DefaultProvisionerConfig config) {
        super(config, "/users");
    }
}
