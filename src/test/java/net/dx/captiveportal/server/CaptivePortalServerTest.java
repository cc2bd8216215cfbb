package net.dx.captiveportal.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.dx.captiveportal.MainActivity;
import net.dx.captiveportal.contentprovider.AuthorityTableMetaData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CaptivePortalServerTest {

    private static final String REDIRECT = "HTTP/1.1 302 Moved temporarily\r\nLocation: http://127.0.0.1:" + MainActivity.PORTAL_PORT + "\r\n";
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private static final long DAY = 1000 * 60 * 60 * 24L;

    private ActivityController<MainActivity> activity;
    private CaptivePortalServer server;
    private ServerSocket upstream;

    @After
    public void tearDown() throws IOException {
        if (activity != null) activity.destroy();
        if (server != null) server.onDestroy();
        if (upstream != null) upstream.close();
    }

    private void startActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The portal as the Activity starts it, but with a client MAC that loopback has no ARP entry for. */
    private void startServerForClientWithMac() {
        server = new CaptivePortalServer(RuntimeEnvironment.getApplication()) {
            @Override
            public String getRemoteMac(String ip) {
                return MAC;
            }
        };
        server.setPort(MainActivity.PORTAL_PORT);
        server.startCaptivePortal();
    }

    private void grant(long time) {
        ContentValues values = new ContentValues();
        values.put(AuthorityTableMetaData.MAC, MAC);
        values.put(AuthorityTableMetaData.TIME, time);
        RuntimeEnvironment.getApplication().getContentResolver().insert(AuthorityTableMetaData.CONTENT_URI, values);
    }

    /** Upstream on loopback that answers each request with its request line, less the version. */
    private int startUpstream() throws IOException {
        upstream = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket socket = upstream.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String requestLine = reader.readLine();
                    while (!reader.readLine().isEmpty()) ;
                    byte[] body = requestLine.substring(0, requestLine.lastIndexOf(' ')).getBytes(StandardCharsets.UTF_8);
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                            + "\r\nX-Upstream: yes\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().write(body);
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return upstream.getLocalPort();
    }

    /** Sends raw data to the portal, waiting for it to listen, and returns all it answers before closing. */
    private static String send(String request) throws Exception {
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 8191)) {
                socket.setSoTimeout(10000);
                socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int len; (len = in.read(buf)) != -1; ) answer.write(buf, 0, len);
                return answer.toString(StandardCharsets.UTF_8.name());
            } catch (ConnectException e) {
                if (tries == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static String get(String path, String host) throws Exception {
        return send("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nAccept: */*\r\n\r\n");
    }

    @Test
    public void portListensWhileActivityLivesAndClosesAfter() throws Exception {
        startActivity();
        assertTrue(get("/generate_204", "127.0.0.1:8191").startsWith(REDIRECT));
        activity.destroy();
        activity = null;
        try {
            new Socket("127.0.0.1", 8191).close();
            fail("port 8191 still open");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void captiveCheckWithoutGrantRedirectsExceptForMi() throws Exception {
        startActivity();
        assertTrue(get("/generate_204", "connectivitycheck.gstatic.com").startsWith(REDIRECT));
        assertEquals("", send("GET /generate_204 HTTP/1.1\r\nHost: connectivitycheck.gstatic.com\r\nUser-Agent: MI 9\r\n\r\n"));
    }

    @Test
    public void portalsOwnAddressRedirects() throws Exception {
        startActivity();
        assertTrue(get("/", "127.0.0.1").startsWith(REDIRECT));
    }

    @Test
    public void dataThatIsNotHttpGetsNoAnswer() throws Exception {
        startActivity();
        assertEquals("", send("hello\r\n"));
    }

    @Test
    public void webRequestWithFreshGrantIsRelayed() throws Exception {
        int port = startUpstream();
        startServerForClientWithMac();
        grant(System.currentTimeMillis());
        String path = get("/some/path?q=1", "127.0.0.1:" + port);
        assertTrue(path, path.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(path, path.contains("\r\nX-Upstream: yes\r\n"));
        assertFalse(path, path.contains("Content-Length"));
        assertTrue(path, path.endsWith("\r\n\r\nGET /some/path?q=1"));
        assertTrue(get("/", "localhost:" + port).endsWith("\r\n\r\nGET /"));
        String post = send("POST http://127.0.0.1:" + port + "/form HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n");
        assertTrue(post, post.startsWith("HTTP/1.1 200 OK\r\n") && post.endsWith(" /form"));
    }

    @Test
    public void onlyTheNewestGrantCountsAndOnlyForADay() throws Exception {
        int port = startUpstream();
        startServerForClientWithMac();
        assertTrue(get("/some/path", "127.0.0.1:" + port).startsWith(REDIRECT));
        grant(System.currentTimeMillis() - DAY - 60000);
        assertTrue(get("/some/path", "127.0.0.1:" + port).startsWith(REDIRECT));
        grant(System.currentTimeMillis());
        assertTrue(get("/some/path", "127.0.0.1:" + port).startsWith("HTTP/1.1 200 OK\r\n"));
    }
}
