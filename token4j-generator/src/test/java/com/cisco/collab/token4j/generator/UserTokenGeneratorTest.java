/*
 * Runs one shared UserTokenGenerator against a local CiServer. The server is started once for the
 * class on the port of cisIdbApiServiceUrl and knows the orgClientId and orgClientSecret pair.
 * FunctionalTestSetup then creates the accounts. The generator asks for self-contained tokens with
 * two scopes, and its CI URL comes from the same environment setting. Accounts live on the one
 * server for the whole class, so a password changed in one test stays changed for the tests after
 * it.
 */
package com.cisco.collab.token4j.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.collab.stubs.ci.CiServer;
import com.cisco.collab.test.token4j.FunctionalTestSetup;
import com.cisco.collab.token4j.TokenAuthImpl;
import com.cisco.collab.token4j.TokenScope;
import com.cisco.collab.token4j.exceptions.InvalidUserException;
import com.cisco.collab.token4j.exceptions.PasswordChangeException;
import com.cisco.collab.token4j.exceptions.PasswordNotChangedException;
import com.cisco.collab.token4j.exceptions.Token4jException;

import java.net.URI;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the generator through the CI stand-in's login pages, with the functional test accounts.
 */
class UserTokenGeneratorTest {

    /**
     * UUID.fromString below throws when this variable is unset or not a UUID.
     */
    private static final String ORG_ID = System.getenv("machineAccountOrgId");
    /**
     * The setup run is expected to create these accounts with PASSWORD. CHANGE_USER is the account
     * that CI makes change its password.
     */
    private static final String USER = "user@security.test";
    private static final String CHANGE_USER = "change@security.test";
    private static final String PASSWORD = "User-Pass-1";
    private static CiServer ci;
    private static UserTokenGenerator generator;

    @BeforeAll
    static void startCi() throws Exception {
        final String clientId = System.getenv("orgClientId");
        final String clientSecret = System.getenv("orgClientSecret");
        // The map pairs the client id with its secret, so the server accepts the generator's
        // client.
        ci = CiServer.start(URI.create(System.getenv("cisIdbApiServiceUrl")).getPort(),
                Collections.singletonMap(clientId, clientSecret));
        // Must run after the server starts, because the setup posts to it.
        FunctionalTestSetup.main(new String[0]);
        // No CI URL is given, so build takes it from CiConfiguration, which reads the same
        // cisIdbApiServiceUrl variable as the port above.
        generator = new UserTokenGenerator(UserTokenConfig.newBuilder()
                .clientId(clientId)
                .clientSecret(clientSecret)
                .redirectUrl("http://localhost/redirect")
                .scope(TokenScope.IDENTITY_SCIM)
                .scope(TokenScope.IDENTITY_CONFIG)
                .selfContained(UserTokenConfig.SelfContained.SELF_CONTAINED)
                .build());
    }

    @AfterAll
    static void stopCi() {
        ci.stop();
    }

    @Test
    void tokenThroughLoginPagesWithAndWithoutOrgLookup() throws Exception {
        assertFalse(generator.getToken(USER, PASSWORD).isEmpty());

        final TokenAuthImpl withOrg = new TokenAuthImpl(USER, PASSWORD);
        final UUID orgId = UUID.fromString(ORG_ID);
        // Sets an org so that the account is looked up inside that org instead of without one.
        withOrg.setOrgId(orgId);
        assertFalse(generator.getToken(withOrg).isEmpty());
        // The generator must leave an org that was already set unchanged.
        assertEquals(orgId, withOrg.getOrgId());
    }

    @Test
    void passwordChangeGivesTokenAndReplacesPassword() throws Exception {
        // Without a new password, CI's demand for a change ends in PasswordChangeException instead
        // of a token.
        assertThrows(PasswordChangeException.class, () -> generator.getToken(CHANGE_USER, PASSWORD));

        final TokenAuthImpl change = new TokenAuthImpl(CHANGE_USER, PASSWORD);
        change.setNewPassword("New-Pass-2");
        // With a new password supplied, the same login completes the change and returns a token.
        assertFalse(generator.getToken(change).isEmpty());

        assertFalse(generator.getToken(CHANGE_USER, "New-Pass-2").isEmpty());
        // After the change, only the new password works, so the old one now fails.
        assertThrows(Token4jException.class, () -> generator.getToken(CHANGE_USER, PASSWORD));
    }

    @Test
    void tokenIsRevokedOnce() throws Exception {
        final String token = generator.getToken(USER, PASSWORD);
        generator.revokeToken(token);
        // A token can be revoked only once, so the second revocation fails.
        assertThrows(Token4jException.class, () -> generator.revokeToken(token));
    }

    @Test
    void loginErrors() {
        // An account CI does not know gives InvalidUserException rather than the general
        // exception.
        assertThrows(InvalidUserException.class, () -> generator.getToken("nobody@security.test", PASSWORD));
        final Token4jException wrongPassword = assertThrows(Token4jException.class,
                () -> generator.getToken(USER, "wrong"));
        // The text of CI's wrong-password page is carried into the exception message.
        assertTrue(wrongPassword.getMessage().contains("password you entered is incorrect"), wrongPassword.getMessage());

        final TokenAuthImpl unneededChange = new TokenAuthImpl(USER, PASSWORD);
        unneededChange.setNewPassword("New-Pass-3");
        // Giving a new password when CI does not demand a change is an error, not silently
        // ignored.
        assertThrows(PasswordNotChangedException.class, () -> generator.getToken(unneededChange));

        assertThrows(IllegalArgumentException.class, () -> generator.getToken("", PASSWORD));
        // An empty user name and a null password are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> generator.getToken(USER, null));
    }
}
