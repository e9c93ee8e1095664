/*
 * Drives RestClient against a JDK HttpServer on a loopback port chosen by the system. Each
 * request's callback stores its body and status under the request's tag. await then sleeps and
 * idles Robolectric's main looper until every wanted tag has a status, so callbacks posted to that
 * looper run. The tests check the method and body sent, that the body returns with a line
 * separator appended, and that concurrent requests keep their own statuses. They also check that
 * an unknown method code, a stopped server and a body that stalls all report status 999.
 */
package in.garvolin.network.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import in.garvolin.network.HttpMethod;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /**
     * Keyed by request tag, so several requests can be checked after a single await.
     */
    private final Map<String, String> responses = new HashMap<>();
    private final Map<String, Integer> statuses = new HashMap<>();

    /**
     * Every request sends the same JSON body {"pin":"1234"}. The callback gets the tag back, which
     * keeps the results of concurrent requests apart.
     */
    private void send(RestClient client, String url, String tag) throws Exception {
        client.sendRequest(url, tag, new JSONObject().put("pin", "1234"), (t, r, s) -> {
            responses.put(t, r);
            statuses.put(t, s);
        });
    }

    /**
     * Tries up to 200 times at 25 ms, about five seconds, idling the main looper each time. When
     * time runs out it returns without failing, and the asserts that follow report the problem.
     */
    private void await(String... tags) throws Exception {
        for (int i = 0; i < 200 && !statuses.keySet().containsAll(Arrays.asList(tags)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Sends the exact byte length as the content length before the body; closing the exchange ends
     * the response.
     */
    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] reply = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    @Test
    public void postReachesTheCallbackOnTheMainLooper() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Holds the method and body of the latest request; the handler overwrites both for each
        // request.
        String[] received = new String[2];
        server.createContext("/", exchange -> {
            received[0] = exchange.getRequestMethod();
            received[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, 200, "{\"ok\":true}");
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/auth";
        try {
            send(new RestClient(5000, HttpMethod.POST, "application/json"), url, "post");
            await("post");
            assertEquals("POST", received[0]);
            assertEquals("{\"pin\":\"1234\"}", received[1]);
            // The one-line body comes back with the platform line separator appended.
            assertEquals("{\"ok\":true}" + System.lineSeparator(), responses.get("post"));
            assertEquals(200, (int) statuses.get("post"));

            send(new RestClient(5000, HttpMethod.GET, "application/json"), url, "get");
            await("get");
            assertEquals("GET", received[0]);
            assertEquals(200, (int) statuses.get("get"));

            // 9 is not a known HttpMethod code, yet the callback still fires, with status 999 and
            // a null body.
            send(new RestClient(5000, 9, "application/json"), url, "unknown");
            await("unknown");
            assertNull(responses.get("unknown"));
            assertEquals(999, (int) statuses.get("unknown"));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped nothing answers on that port, and the failure reaches the
        // callback as 999 rather than as an exception.
        send(new RestClient(5000, HttpMethod.POST, "application/json"), url, "down");
        await("down");
        assertNull(responses.get("down"));
        assertEquals(999, (int) statuses.get("down"));
    }

    @Test
    public void eachRequestGetsItsOwnStatusAndABrokenBodyGets999() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow", exchange -> {
            // Delays the reply long enough that the fast request, sent after it, is answered
            // first.
            sleep(500);
            reply(exchange, 202, "{}");
        });
        server.createContext("/fast", exchange -> reply(exchange, 200, "{}"));
        server.createContext("/stalled", exchange -> {
            // With length 0 the JDK server sends a chunked body. A partial body arrives, then the
            // stream stalls for 1.5 s, well past the 300 that the stalled request's client is
            // built with.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\n".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            sleep(1500);
            exchange.close();
        });
        // A cached pool lets the slow, fast and stalled handlers run at the same time; the default
        // executor would serve them one after another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            RestClient client = new RestClient(5000, HttpMethod.POST, "application/json");
            send(client, url + "/slow", "slow");
            // Gives the slow request a head start, so the fast one begins and ends while the slow
            // one is still pending.
            Thread.sleep(100);
            send(client, url + "/fast", "fast");
            send(new RestClient(300, HttpMethod.POST, "application/json"), url + "/stalled", "stalled");
            // Waits for all three tags at once, so none of their callbacks is missed.
            await("slow", "fast", "stalled");
            assertEquals(202, (int) statuses.get("slow"));
            assertEquals(200, (int) statuses.get("fast"));
            assertEquals(999, (int) statuses.get("stalled"));
        } finally {
            server.stop(0);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it, since the handler lambdas cannot
            // throw InterruptedException.
            Thread.currentThread().interrupt();
        }
    }
}
