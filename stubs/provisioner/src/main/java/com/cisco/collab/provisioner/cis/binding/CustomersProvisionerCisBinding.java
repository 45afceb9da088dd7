/*
 * Stand-in for the provisioner library, which no registry serves: only the members that FunctionalTestSetup calls,
 * creating CI customers and users through the CI stand-in (stubs/ci-server).
 */
package com.cisco.collab.provisioner.cis.binding;

import com.cisco.collab.provisioner.cis.beans.ProvisionCisCustomer;
import com.cisco.collab.provisioner.core.DefaultProvisionerConfig;

/**
 * Creates customers in CI.
 */
public class CustomersProvisionerCisBinding extends CisBinding<ProvisionCisCustomer> {

    public CustomersProvisionerCisBinding(final DefaultProvisionerConfig config) {
        super(config, "/customers");
    }
}
