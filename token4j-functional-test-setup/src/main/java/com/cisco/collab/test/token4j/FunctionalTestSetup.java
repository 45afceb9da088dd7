/*
 * Provisions CIS customers and then CIS users for functional tests, run as a standalone main. One
 * shared config drives two provisioners; each loads a list from its resource path and then passes
 * that list to createAll.
 */
package com.cisco.collab.test.token4j;

import com.cisco.collab.provisioner.cis.CustomerCisProvisioner;
import com.cisco.collab.provisioner.cis.UserCisProvisioner;
import com.cisco.collab.provisioner.cis.beans.ProvisionCisCustomer;
import com.cisco.collab.provisioner.cis.beans.ProvisionCisUser;
import com.cisco.collab.provisioner.cis.binding.CustomersProvisionerCisBinding;
import com.cisco.collab.provisioner.cis.binding.UsersProvisionerCisBinding;
import com.cisco.collab.provisioner.core.DefaultProvisionerConfig;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionalTestSetup {

    private static final Logger LOG = LoggerFactory.getLogger(FunctionalTestSetup.class);
    /**
     * Resource paths that main passes to the two provisioners' loadAll calls.
     */
    public static final String CIS_CUSTOMER_RESOURCE = "/cisCustomers.xml";
    public static final String CIS_USER_RESOURCE = "/cisUsers.xml";


    public static void main(String[] args) throws Exception {
        LOG.info("Starting provisioning for functional tests");
        // This one config instance goes to both bindings and both provisioners, so the two
        // settings below apply to all four.
        DefaultProvisionerConfig config=new DefaultProvisionerConfig();
        config.setAutoDelete(false);
        config.setUniqueNames(false);

        CustomerCisProvisioner customerCisProvisioner=new CustomerCisProvisioner(
                new CustomersProvisionerCisBinding(config),
                config);
        UserCisProvisioner userCisProvisioner=new UserCisProvisioner(
                new UsersProvisionerCisBinding(config),
                config);

        // Both lists are loaded before any create call, so an exception from either load leaves
        // main before anything is created.
        List<ProvisionCisCustomer> provisionCisCustomerList = customerCisProvisioner.loadAll(CIS_CUSTOMER_RESOURCE);
        List<ProvisionCisUser> provisionCisUserList = userCisProvisioner.loadAll(CIS_USER_RESOURCE);

        // Customers are created before users; any exception propagates out of main, ending the run
        // without the completion log.
        customerCisProvisioner.createAll(provisionCisCustomerList);
        userCisProvisioner.createAll(provisionCisUserList);

        LOG.info("Completed provisioning for functional tests");
    }
}
