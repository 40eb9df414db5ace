package com.global;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

/**
 * Handed by class to the builder in YelpClient. The client signs its requests with a token it
 * already holds, so the token endpoints are Yelp's and no authorization URL is used.
 */
public class YelpService extends DefaultApi10a {
    @Override
    public String getRequestTokenEndpoint() { return YelpClient.apiHost + "/oauth/request_token"; }

    @Override
    public String getAccessTokenEndpoint() { return YelpClient.apiHost + "/oauth/access_token"; }

    @Override
    public String getAuthorizationUrl(Token requestToken) { return null; }
}
