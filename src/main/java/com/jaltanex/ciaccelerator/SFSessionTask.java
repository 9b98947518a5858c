/*
 * Posts a form-encoded OAuth token request to Salesforce and stores the returned access token as
 * an Ant project property. Subclasses choose the grant by supplying the extra body fields and the
 * final path segment. The setters fill shared fields that are read only in execute, where missing
 * login URL and property name get defaults. The client id and secret are required there.
 */
package com.jaltanex.ciaccelerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.json.JSONObject;

/**
 * Requests an OAuth access token from Salesforce and stores it as a project property.
 */
public abstract class SFSessionTask extends Task { 
    private String client_id;
    private String client_secret;
    private String login_url;
    private String property_name;

    public void setClientId(String client_id) {
        this.client_id = client_id;
    }

    public void setClientSecret(String client_secret) {
        this.client_secret = client_secret;
    }

    public void setLoginUrl(String login_url) {
        this.login_url = login_url;
    }

    public void setPropertyName(String property_name) {
        this.property_name = property_name;
    }

    public abstract String getPostBody();
    public abstract String getEndpoint();

    public void execute() throws BuildException {
        // The defaults are written back into the fields, so a later execute on the same task
        // reuses them.
        if (login_url == null) {
            login_url = "https://login.salesforce.com";
        }

        if (property_name == null) {
            property_name = "sf.sessionId";
        }

        if (client_id == null || client_id.equalsIgnoreCase("")) {
            throw new BuildException("Client Id is required.");
        }

        if (client_secret == null || client_secret.equalsIgnoreCase("")) {
            throw new BuildException("Client Secret is required.");
        }

        // The client fields come first, then the subclass body, joined by '&', e.g.
        // "client_id=a&client_secret=b&grant_type=refresh_token&refresh_token=c".
        String params = "client_id=" + URLEncoder.encode(client_id, StandardCharsets.UTF_8) + "&client_secret=" + URLEncoder.encode(client_secret, StandardCharsets.UTF_8) + "&" + getPostBody();
        byte[] postData = params.getBytes(StandardCharsets.UTF_8);

        try {
            URL url = new URL(login_url + "/services/oauth2/" + getEndpoint());
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setDoOutput(true);
            con.getOutputStream().write(postData);
            // Closing the output stream ends the request body before the response is read.
            con.getOutputStream().close();

            // Every response line is concatenated without separators into one JSON string.
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            String json = "";
            String line;
            while ((line = reader.readLine()) != null) {
                json += line;
            }

            JSONObject response = new JSONObject(json);
            // With org.json, getString throws if access_token is absent, so the else branch
            // handles only an empty value.
            String sessionId = response.getString("access_token");
            if (sessionId != null && !sessionId.equalsIgnoreCase("")) {
                // Ant's setNewProperty leaves an already-set property unchanged.
                getProject().setNewProperty(property_name, sessionId);
            } else {
                throw new BuildException("Couldn't get sessionId. JSON Response: \n\n" + json);
            }
            
            con.getInputStream().close();
            con.disconnect();
        } catch (Exception e) {
            throw new BuildException(e);
        }
    }
}
