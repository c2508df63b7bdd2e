/*
 * Tests how JsonManager handles two kinds of server reply, using real HTTP servers. An error reply
 * to an unknown session token must surface as ErrorException carrying the server's code and text.
 * A 307 redirect must make it adopt the new base URL and credentials and repeat the request there.
 */
package com.evrafen.celreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evrafen.celreport.constants.ConstantsNetwork;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * JsonManager's handling of the server's error reply and of a 307 redirect to a new address.
 */
public class JsonManagerTest extends AppTestBase {

    @Test
    public void errorReplyBecomesErrorException() throws Exception {
        app.setToken("unknown-token");
        try {
            new JsonManager().getUserReports(app);
            fail("no ErrorException");
        } catch (ErrorException e) {
            assertEquals("ERR_002", e.getCode());
            assertEquals("The session is not valid.", e.getDescription());
        }
    }

    @Test
    public void redirectSetsTheNewUrlUserAndPasswordAndRetries() throws Exception {
        // USER and PASS are static and this test changes them, so they are saved here and restored
        // in finally. WEBSERVICE_URL needs no restore because startHost sets it before every test.
        String user = ConstantsNetwork.USER;
        String pass = ConstantsNetwork.PASS;
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        // The credentials are embedded as user info and the method path is appended, so
        // JsonManager must strip both to arrive at the base URL that the assertions compare.
        final String location = webService.getUrl().replace("://", "://wsuser:wspass@") + "/GetUpdates";
        // Port 0 lets the system pick a free port, which is read back when the old URL is built.
        HttpServer redirect = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        redirect.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // The request body is drained before replying. A 307 sent with length -1 has headers
            // only and no body.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(307, -1);
            exchange.close();
        });
        redirect.start();
        try {
            ConstantsNetwork.WEBSERVICE_URL = "http://127.0.0.1:" + redirect.getAddress().getPort() + "/old";
            new JsonManager().getUpdates(app);

            // A single recorded path shows the old address was called exactly once, so the retry
            // went only to the new one.
            assertEquals(Arrays.asList("/old/GetUpdates"), asked);
            assertEquals(webService.getUrl(), ConstantsNetwork.WEBSERVICE_URL);
            assertEquals("wsuser", ConstantsNetwork.USER);
            assertEquals("wspass", ConstantsNetwork.PASS);
            // the retried request reached the new address: its catalogue is stored
            assertEquals("Send report",
                    ApplicationCelreport.getDatabaseManager().getResourcesByLang("en-US", "BTN_sendreport"));
        } finally {
            redirect.stop(0);
            ConstantsNetwork.USER = user;
            ConstantsNetwork.PASS = pass;
        }
    }
}
