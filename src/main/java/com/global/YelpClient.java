package com.global;

import b.b.d.i;
import b.b.d.j;

public class YelpClient {

    b.b.e.b_2 client;
    i oauth;

    public YelpClient(String consumerKey, String consumerSecret, String token, String tokenSecret) {
        client = new b.b.a.a_2()
                .a(YelpService.class)
                .a(consumerKey)
                .b(consumerSecret)
                .a();
        this.oauth =new i(token,tokenSecret);
    }

    private String execute(b.b.d.b_2 request) {
        System.out.println("Querying " + request.c() + " ...");
        this.client.a(this.oauth, request);
        String response = request.b().b();
        return response;
    }

    private b.b.d.b_2 buildRequest(String path) {
        // Every request is a GET on the Yelp API host, so path must begin with a slash.
        b.b.d.b_2 request = new b.b.d.b_2(j.GET, "https://api.yelp.com" + path);
        return request;
    }



    /**
     * The ID is appended to the path as given, without encoding. Returns the string read back
     * after execute runs the request with the stored token.
     */
    public String getBusiness(String businessID) {
        b.b.d.b_2 request = buildRequest("/v2/business/" + businessID);
        return execute(request);
    }
}
