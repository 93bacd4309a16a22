/*
 * Checks the size metrics that InstrumentedHttpURLConnection logs, by running it against a real
 * HTTP server on the loopback interface and reading its log lines through Robolectric's ShadowLog.
 * Each test wraps an ordinary HttpURLConnection to that server and drives it. It then collects the
 * lines of one metric name and compares their sizes with sizes computed from the URL, headers and
 * bodies.
 */
package com.amazon.dcp.sso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstrumentedHttpURLConnectionTest {
    private static final byte[] BODY = "response body".getBytes();

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sso", exchange -> {
            // The request body is read in full before replying, so the client's POST write is
            // consumed; passing the known length gives a fixed-length response.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private InstrumentedHttpURLConnection open(URL url) throws Exception {
        return new InstrumentedHttpURLConnection(url, RuntimeEnvironment.getApplication(),
                (HttpURLConnection) url.openConnection());
    }

    private static List<String> metrics(String name) {
        List<String> metrics = new ArrayList<String>();
        // Keeps only lines under the wrapper's tag that begin with the metric name followed by a
        // space, so HttpRequest cannot also match a longer name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InstrumentedHttpURLConnection.class.getName())) {
            if (item.msg.startsWith("metric DCP.SSO." + name + " ")) {
                metrics.add(item.msg);
            }
        }
        return metrics;
    }

    @Test
    public void postRecordsRequestAndResponseSizes() throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/sso/register");
        InstrumentedHttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Test", "abc");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new byte[10]);
        }
        assertEquals(200, connection.getResponseCode());
        // The response size counts the URL and every header name and value, taken before the body
        // is read; the body length is added further down.
        int responseSize = url.toString().length() + headerSize(connection);
        byte[] received;
        try (InputStream in = connection.getInputStream()) {
            received = in.readAllBytes();
        }
        assertArrayEquals(BODY, received);

        // Only the property set on the wrapper is counted, not headers the platform connection
        // adds; with port 45678 the URL has 35 characters, giving 35 + 6 + 3 + 10 = 54.
        int requestSize = url.toString().length() + "X-Test".length() + "abc".length() + 10;
        List<String> requests = metrics("HttpRequest");
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).contains("compression=null, host=127.0.0.1,"));
        assertTrue(requests.get(0), requests.get(0).contains(" path=/sso/register, size=" + requestSize + "}"));

        responseSize += BODY.length;
        List<String> responses = metrics("HttpResponse");
        assertEquals(1, responses.size());
        assertTrue(responses.get(0), responses.get(0).contains(" size=" + responseSize + ","));
        // total is the request size plus the response size of the same exchange.
        assertTrue(responses.get(0), responses.get(0).contains(" total=" + (requestSize + responseSize) + "}"));
    }

    private static int headerSize(HttpURLConnection connection) {
        int size = 0;
        for (java.util.Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The status line sits under the null key, so only its value adds to the size.
            size += header.getKey() == null ? 0 : header.getKey().length();
            for (String value : header.getValue()) {
                size += value.length();
            }
        }
        return size;
    }

    @Test
    public void getRecordsItsRequestOnce() throws Exception {
        InstrumentedHttpURLConnection connection =
                open(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/sso/get"));
        // These reads and the second getInputStream must not log the request again, while each
        // getInputStream logs one response metric.
        connection.getResponseCode();
        connection.getContentLength();
        connection.getHeaderFields();
        connection.getInputStream().close();
        connection.getInputStream().close();

        assertEquals(1, metrics("HttpRequest").size());
        assertEquals(2, metrics("HttpResponse").size());
    }
}
