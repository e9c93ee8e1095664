package in.garvolin.network.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import in.garvolin.network.HttpMethod;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private String response;
    private int status;

    private void await(RestClient client, String url) throws Exception {
        status = 0;
        client.sendRequest(url, "tag", new JSONObject().put("pin", "1234"), (tag, r, s) -> {
            response = r;
            status = s;
        });
        for (int i = 0; i < 200 && status == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void postReachesTheCallbackOnTheMainLooper() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] received = new String[2];
        server.createContext("/", exchange -> {
            received[0] = exchange.getRequestMethod();
            received[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            await(new RestClient(5000, HttpMethod.POST, "application/json"),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/auth");
            assertEquals("POST", received[0]);
            assertEquals("{\"pin\":\"1234\"}", received[1]);
            assertEquals("{\"ok\":true}" + System.lineSeparator(), response);
            assertEquals(200, status);

            await(new RestClient(5000, 9, "application/json"),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/auth");
            assertNull(response);
            assertEquals(999, status);
        } finally {
            server.stop(0);
        }
        await(new RestClient(5000, HttpMethod.POST, "application/json"),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/auth");
        assertNull(response);
        assertEquals(999, status);
    }
}
