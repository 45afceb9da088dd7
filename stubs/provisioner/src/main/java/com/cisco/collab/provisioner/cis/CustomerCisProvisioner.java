/*
 * Stand-in for the provisioner library, which no registry serves: only the members that FunctionalTestSetup calls,
 * creating CI customers and users through the CI stand-in (stubs/ci-server).
 */
package com.cisco.collab.provisioner.cis;

import com.cisco.collab.provisioner.cis.beans.ProvisionCisCustomer;
import com.cisco.collab.provisioner.cis.binding.CustomersProvisionerCisBinding;
import com.cisco.collab.provisioner.core.DefaultProvisionerConfig;

/**
 * Loads and creates CI customers.
 */
public class CustomerCisProvisioner extends CisProvisioner<ProvisionCisCustomer> {

    public CustomerCisProvisioner(final CustomersProvisionerCisBinding binding, final DefaultProvisionerConfig config) {
        super(binding, ProvisionCisCustomer.class);
    }
}
