/*
 * Supplies the refresh-token grant to the shared token request in SFSessionTask. Its execute
 * checks that a refresh token was set and then hands over to the parent, which calls getPostBody
 * and getEndpoint while building the POST.
 */
package com.jaltanex.ciaccelerator;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.tools.ant.BuildException;

/**
 * Obtains a Salesforce session id using the OAuth refresh token flow.
 */
public class SFRefreshTokenFlowTask extends SFSessionTask { 
    private String refresh_token;

    public void setRefreshToken(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    @Override
    public String getPostBody() {
        // The token is URL-encoded so that characters such as '&' or '=' cannot split the form
        // body.
        return "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refresh_token, StandardCharsets.UTF_8);
    }

    @Override
    public String getEndpoint() {
        return "token";
    }

    @Override
    public void execute() throws BuildException {
        // This check must run before super.execute, because the parent calls getPostBody, which
        // cannot encode a null token.
        if (refresh_token == null || refresh_token.equalsIgnoreCase("")) {
            throw new BuildException("Refresh Token is required for task 'SFRefreshTokenFlowTask'.");
        }

        super.execute();
    }
}
