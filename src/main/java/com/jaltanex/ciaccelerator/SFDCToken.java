/*
 * Obtains an OAuth access token as an Ant build task and stores it in a project property. After
 * filling defaults and checking the required attributes, execute form-encodes a refresh-token
 * grant and POSTs it to the login URL's token endpoint. It then reads the JSON reply and copies
 * its access_token into the named property for later targets.
 */
package com.jaltanex.ciaccelerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.json.JSONObject;

public class SFDCToken extends Task {

    private String refresh_token;
    private String client_id;
    private String client_secret;
    private String login_url;
    private String property_name;

    /**
     * Ant calls these setters from the task's XML attributes, so refreshToken="..." arrives here.
     */
    public void setRefreshToken(
            String refresh_token
    ) {
        this.refresh_token = refresh_token;
    }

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

    @Override
    public void execute() throws BuildException {
        // Defaults are filled before validation, so only the token, client id and secret must be
        // given.
        if(this.login_url == null) {
            this.login_url = "https://login.salesforce.com";
        }
        if(this.property_name == null) {
            this.property_name = "sf.sessionId";
        }
        if(this.refresh_token == null) {
            throw new BuildException("Refresh Token is required.");
        }
        if(this.client_id == null) {
            throw new BuildException("Client Id is required.");
        }
        if(this.client_secret == null) {
            throw new BuildException("Client Secret is required.");
        }
        // Each value is URL-encoded so that & or = inside a secret cannot split the form; a secret
        // "a&b" is sent as "a%26b".
        String params = "grant_type=refresh_token"
            + "&refresh_token="    + URLEncoder.encode(this.refresh_token, StandardCharsets.UTF_8)
            + "&client_id="        + URLEncoder.encode(this.client_id, StandardCharsets.UTF_8)
            + "&client_secret="    + URLEncoder.encode(this.client_secret, StandardCharsets.UTF_8);
        byte[] postData = params.getBytes(StandardCharsets.UTF_8);
        try {
            // A login_url ending in a slash yields a double slash before services.
            URL url = new URL(this.login_url + "/services/oauth2/token");
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // getOutputStream on the next lines requires output to be enabled first.
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            os.write(postData);
            os.close();
            // For an HTTP error status this call throws an IOException, which the catch turns into
            // a BuildException.
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            String next = "";
            String json = "";
            while((next = reader.readLine()) != null) {
                json += next;
            }
            JSONObject response = new JSONObject(json);
            // org.json throws a JSONException when the key is absent.
            String sessionId = response.getString("access_token");
            if(sessionId == null || sessionId.equalsIgnoreCase("")) {
                throw new BuildException("Couldn't get sessionId. JSON Response: \n\n" + json);
            }
            // setNewProperty leaves a property that is already set unchanged.
            this.getProject().setNewProperty(this.property_name, sessionId);
            con.getInputStream().close();
            con.disconnect();
        } catch (Exception exc) {
            throw new BuildException(exc);
        }
    }
}
