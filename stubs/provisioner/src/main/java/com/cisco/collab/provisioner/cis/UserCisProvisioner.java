/*
 * Stand-in for the provisioner library, which no registry serves: only the members that FunctionalTestSetup calls,
 * creating CI customers and users through the CI stand-in (stubs/ci-server).
 */
package com.cisco.collab.provisioner.cis;

import com.cisco.collab.provisioner.cis.beans.ProvisionCisUser;
import com.cisco.collab.provisioner.cis.binding.UsersProvisionerCisBinding;
import com.cisco.collab.provisioner.core.DefaultProvisionerConfig;

/**
 * Loads and creates CI users.
 */
public class UserCisProvisioner extends CisProvisioner<ProvisionCisUser> {

    public UserCisProvisioner(final UsersProvisionerCisBinding binding, final DefaultProvisionerConfig config) {
        super(binding, ProvisionCisUser.class);
    }
}
