/*
 * Tests the Ant tasks SFDCToken and SFRefreshTokenFlowTask against a local HttpServer. The server
 * records each request's method and path, its form fields and a request count, and replies with
 * whatever status and body the test has set. Each test builds a task in its own Ant Project aimed
 * at that server, runs execute, and then checks one of three things: the request sent, the
 * property written, or the BuildException message. The handler reads status and answer when each
 * request arrives, so a test can change them before execute to simulate a failed login.
 */
package com.jaltanex.ciaccelerator;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class TokenTasksTest {

    private HttpServer server;
    /**
     * Default reply is a successful grant with access token tok123, which assertExchange expects
     * to find in the property.
     */
    private int status = 200;
    private String answer = "{\"access_token\":\"tok123\"}";
    /**
     * Counted so the credential checks can prove that validation fails before any HTTP call is
     * made.
     */
    private int requests;
    private String request_line;
    /**
     * Never cleared within a test, so a second exchange overwrites the same keys and the exact-map
     * comparison in assertExchange still holds.
     */
    private Map<String, String> form = new HashMap<>();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS pick a free port, and url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Bound to "/" so every path reaches the handler, letting assertExchange check the path
        // the task actually built.
        server.createContext("/", exchange -> {
            requests++;
            request_line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // Pairs are split on '&' and the first '=', with no URL decoding, so the stored values
            // are the raw text; the plain values used here are unchanged by encoding.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], kv[1]);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Project.init gives the task a configured project, and a fresh Project per task keeps
     * properties from leaking between tasks in one test.
     */
    private static <T extends Task> T inProject(T task) {
        Project project = new Project();
        project.init();
        task.setProject(project);
        return task;
    }

    private SFDCToken sfdc(String refresh_token, String client_id, String client_secret) {
        SFDCToken task = inProject(new SFDCToken());
        task.setLoginUrl(url());
        task.setRefreshToken(refresh_token);
        task.setClientId(client_id);
        task.setClientSecret(client_secret);
        return task;
    }

    private SFRefreshTokenFlowTask flow(String refresh_token, String client_id, String client_secret) {
        SFRefreshTokenFlowTask task = inProject(new SFRefreshTokenFlowTask());
        task.setLoginUrl(url());
        task.setRefreshToken(refresh_token);
        task.setClientId(client_id);
        task.setClientSecret(client_secret);
        return task;
    }

    private void assertExchange(Task task, String property) {
        task.execute();
        assertEquals("POST /services/oauth2/token", request_line);
        // Map equality means the task must send exactly these four fields and no others.
        assertEquals(Map.of("grant_type", "refresh_token", "refresh_token", "r1",
                "client_id", "c1", "client_secret", "s1"), form);
        assertEquals("tok123", task.getProject().getProperty(property));
    }

    @Test
    void sfdcTokenTradesRefreshTokenForSessionId() {
        SFDCToken task = sfdc("r1", "c1", "s1");
        task.setPropertyName("my.session");
        assertExchange(task, "my.session");
    }

    @Test
    void refreshTokenFlowTradesRefreshTokenForSessionId() {
        SFRefreshTokenFlowTask task = flow("r1", "c1", "s1");
        task.setPropertyName("my.session");
        assertExchange(task, "my.session");
    }

    @Test
    void defaultPropertyNameIsSfSessionId() {
        // Both tasks run against the same server, so request_line and form show the latest
        // exchange.
        assertExchange(sfdc("r1", "c1", "s1"), "sf.sessionId");
        assertExchange(flow("r1", "c1", "s1"), "sf.sessionId");
    }

    private static void assertFails(String message, Task task) {
        // The exact message is compared, so the wording of each validation error is part of what
        // is tested.
        assertEquals(message, assertThrows(BuildException.class, task::execute).getMessage());
    }

    @Test
    void missingCredentialsStopBeforeAnyRequest() {
        assertFails("Refresh Token is required.", sfdc(null, "c1", "s1"));
        assertFails("Client Id is required.", sfdc("r1", null, "s1"));
        assertFails("Client Secret is required.", sfdc("r1", "c1", null));
        // The flow task treats an empty string like a missing value, and its refresh-token message
        // also names the task.
        assertFails("Refresh Token is required for task 'SFRefreshTokenFlowTask'.", flow("", "c1", "s1"));
        assertFails("Client Id is required.", flow("r1", "", "s1"));
        assertFails("Client Secret is required.", flow("r1", "c1", null));
        assertEquals(0, requests);
    }

    @Test
    void badAnswersFailAndLeaveThePropertyUnset() {
        // The three cases are an HTTP 400 error reply, a 200 reply with no access_token, and a 200
        // reply whose access_token is empty.
        String[][] answers = {{"400", "{\"error\":\"invalid_grant\"}"}, {"200", "{\"error\":\"none\"}"},
                {"200", "{\"access_token\":\"\"}"}};
        for (String[] bad : answers) {
            status = Integer.parseInt(bad[0]);
            answer = bad[1];
            for (Task task : new Task[] {sfdc("r1", "c1", "s1"), flow("r1", "c1", "s1")}) {
                // The third argument is only the failure message shown if no exception is thrown.
                assertThrows(BuildException.class, task::execute, bad[1]);
                assertNull(task.getProject().getProperty("sf.sessionId"));
            }
        }
    }

    @Test
    void propertySetBeforeTheTaskKeepsItsValue() {
        for (Task task : new Task[] {sfdc("r1", "c1", "s1"), flow("r1", "c1", "s1")}) {
            task.getProject().setProperty("sf.sessionId", "earlier");
            // The server still grants tok123 here, yet the earlier value must remain.
            task.execute();
            assertEquals("earlier", task.getProject().getProperty("sf.sessionId"));
        }
    }
}
