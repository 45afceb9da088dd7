package com.cisco.collab.token4j.client;

import com.cisco.collab.tracking4j.TrackingId;
import com.cisco.collab.tracking4j.TrackingIdConstants;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

/**
 * Puts a new tracking id on each request to CI, which CI echoes in its TrackingId response header.
 */
public class Token4jRequestFilter implements ClientRequestFilter {

    private static final String SOURCE = "token4j";

    @Override
    public void filter(final ClientRequestContext requestContext) {
        requestContext.getHeaders().putSingle(TrackingIdConstants.REQUEST_HEADER_NAME,
                TrackingId.builder().source(SOURCE).build().toString());
    }
}
