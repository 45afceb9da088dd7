/*
 * Builds three default TokenAuth constants once, when the class is first initialized: one each for
 * service, org and machine token requests. Each private factory reads credentials from its
 * matching defaults class and assigns them straight into the fields of a private nested TokenAuth
 * implementation. The constants are fixed at class load, so values the defaults classes return
 * later are not picked up.
 */
package com.cisco.collab.token4j;

import com.cisco.collab.token4j.config.defaults.MachineTokenConfigDefaults;
import com.cisco.collab.token4j.config.defaults.OrgTokenConfigDefaults;
import com.cisco.collab.token4j.config.defaults.ServiceTokenConfigDefaults;

import java.util.UUID;

public final class TokenAuthDefaults {

    /** Default authentication parameters for Service token request **/
    public static final TokenAuth DEFAULT_SERVICE_TOKEN_AUTH = getServiceTokenAuth();

    /** Default authentication parameters for Org token request **/
    public static final TokenAuth DEFAULT_ORG_TOKEN_AUTH = getOrgTokenAuth();

    /** Default authentication parameters for Machine token request **/
    public static final TokenAuth DEFAULT_MACHINE_TOKEN_AUTH = getMachineTokenAuth();

    /**
     * The private constructor keeps this a holder of static constants that is never instantiated.
     */
    private TokenAuthDefaults() {
        // disable explicit object creation
    }

    /**
     * Sets only the user name and password, so orgId stays null and adminUser stays false.
     */
    private static TokenAuth getServiceTokenAuth() {
        final ImmutableTokenAuth tokenAuth = new ImmutableTokenAuth();
        tokenAuth.userName = ServiceTokenConfigDefaults.getServiceAccountUserName();
        tokenAuth.password = ServiceTokenConfigDefaults.getServiceAccountPassword();

        return tokenAuth;
    }

    /**
     * Only this factory sets adminUser to true.
     */
    private static TokenAuth getOrgTokenAuth() {
        final ImmutableTokenAuth tokenAuth = new ImmutableTokenAuth();
        tokenAuth.userName = OrgTokenConfigDefaults.getOrgAccountUserName();
        tokenAuth.password = OrgTokenConfigDefaults.getOrgAccountPassword();
        tokenAuth.adminUser = true;

        return tokenAuth;
    }

    /**
     * Only the machine auth carries an org id; adminUser keeps its false default.
     */
    private static TokenAuth getMachineTokenAuth() {
        final ImmutableTokenAuth tokenAuth = new ImmutableTokenAuth();
        tokenAuth.orgId = MachineTokenConfigDefaults.getMachineAccountOrgId();
        tokenAuth.userName = MachineTokenConfigDefaults.getMachineAccountUserName();
        tokenAuth.password = MachineTokenConfigDefaults.getMachineAccountPassword();

        return tokenAuth;
    }

    /**
     * Has no setters: the enclosing factories write the private fields directly, which Java allows
     * from an enclosing class, so once a constant is published the public interface offers no way
     * to change it.
     */
    private static final class ImmutableTokenAuth implements TokenAuth {
        private UUID orgId;
        private String userName;
        private String password;
        private String newPassword;
        private boolean adminUser;

        @Override
        public UUID getOrgId() {
            return orgId;
        }

        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public String getPassword() {
            return password;
        }

        public String getNewPassword() {
            return newPassword;
        }

        @Override
        public boolean isAdminUser() {
            return adminUser;
        }
    }
}
