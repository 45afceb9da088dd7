package com.cisco.collab.token4j.util;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Follows no redirect, so each redirect and its Location header reach the caller, which reads the realm and the
 * token from them.
 */
public class CustomRedirectStrategy extends DefaultRedirectStrategy {

    @Override
    public boolean isRedirected(final HttpRequest request, final HttpResponse response, final HttpContext context) {
        return false;
    }
}
