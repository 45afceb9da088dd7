/*
 * Runs the client libraries in order: it gets a machine token from the shared MachineTokenConfig,
 * gets a refreshed one from it, and revokes that. It then signs in the user named by the two
 * arguments through UserTokenGenerator and sends an alive event. The client id and secret in
 * config serve all three token steps, so they must belong to a client that the identity service
 * accepts.
 */
package com.cisco.collab.example;

import com.cisco.collab.events.AliveEvent;
import com.cisco.collab.events.AliveEventState;
import com.cisco.collab.events.logger.EventSender;
import com.cisco.collab.token4j.MachineTokenConfig;
import com.cisco.collab.token4j.TokenAuthDefaults;
import com.cisco.collab.token4j.TokenRevocationConfig;
import com.cisco.collab.token4j.TokenScope;
import com.cisco.collab.token4j.beans.TokenResponse;
import com.cisco.collab.token4j.client.CiTokenClient;
import com.cisco.collab.token4j.generator.UserTokenConfig;
import com.cisco.collab.token4j.generator.UserTokenGenerator;

/**
 * Gets, refreshes and revokes a machine token, gets a user token and sends an alive event, with the settings that
 * the README gives. Arguments: the user's name and password.
 */
public final class Example {

    /**
     * Only handed to the generator as its redirect URL; nothing in this program listens there.
     */
    private static final String REDIRECT_URL = "http://localhost/redirect";

    private Example() {
        // hide implicit constructor
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Example <user> <password>");
            // Exits with status 2 before any network call when the argument count is wrong.
            System.exit(2);
        }
        final MachineTokenConfig config = MachineTokenConfig.MACHINE_TOKEN_CONFIG;

        // 1. machine token: get, refresh, revoke
        final CiTokenClient client = new CiTokenClient(config);
        final TokenResponse token = client.getToken(TokenAuthDefaults.DEFAULT_MACHINE_TOKEN_AUTH);
        System.out.println("machine token: " + token.getAccessToken() + " (" + token.getBeanType() + ")");
        // The first response is passed back in to get a new token; only this refreshed token is
        // revoked below, and the first is left alone.
        final TokenResponse refreshed = client.getToken(token);
        System.out.println("refreshed token: " + refreshed.getAccessToken() + " (" + refreshed.getBeanType() + ")");
        // Revocation authenticates with the same client id and secret that issued the token.
        client.revokeToken(TokenRevocationConfig.newBuilder()
                .token(refreshed.getAccessToken())
                .clientId(config.getClientId())
                .clientSecret(config.getClientSecret())
                .build());
        System.out.println("revoked: " + refreshed.getAccessToken());

        // 2. user token through the login pages
        final UserTokenGenerator generator = new UserTokenGenerator(UserTokenConfig.newBuilder()
                .clientId(config.getClientId())
                .clientSecret(config.getClientSecret())
                .redirectUrl(REDIRECT_URL)
                .scope(TokenScope.IDENTITY_SCIM)
                .build());
        // args[0] and args[1] are the user's name and password, checked for count at the start.
        System.out.println("user token: " + generator.getToken(args[0], args[1]));

        // 3. alive event to the event broker
        final AliveEvent event = new AliveEvent();
        event.setServiceState(AliveEventState.RUNNING);
        event.setServiceStateMessage("example ran");
        // EventSender here uses its default constructor, so the event goes wherever that default
        // sends it.
        new EventSender().send(event);
        System.out.println("sent alive event: " + event.getServiceState());
    }
}
