/*
 * Fetches one business record from the Yelp API and returns the response body as text. Each GET is
 * signed with OAuth 1.0a from the constructor's key pair and fixed access token. Requests go to
 * apiHost, which YelpService's endpoints also use.
 */
package com.global;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class YelpClient {

    /** The Yelp API host, a setting: runs and tests point it at a server on this machine. */
    public static String apiHost = "https://api.yelp.com";

    OAuthService client;
    Token accessToken;

    public YelpClient(String consumerKey, String consumerSecret, String token, String tokenSecret) {
        client = new ServiceBuilder()
                .provider(YelpService.class)
                .apiKey(consumerKey)
                .apiSecret(consumerSecret)
                .build();
        this.accessToken =new Token(token,tokenSecret);
    }

    /**
     * Signs the request in place, prints its URL and sends it; the call blocks, so it must run off
     * the UI thread.
     */
    private String execute(OAuthRequest request) {
        System.out.println("Querying " + request.getCompleteUrl() + " ...");
        this.client.signRequest(this.accessToken, request);
        return request.send().getBody();
    }

    private OAuthRequest buildRequest(String path) {
        return new OAuthRequest(Verb.GET, apiHost + path);
    }



    public String getBusiness(String businessID) {
        OAuthRequest request = buildRequest("/v2/business/" + businessID);
        return execute(request);
    }
}
