/*
 * Drives the portal end to end over loopback sockets: each test starts it through MainActivity or
 * directly with a fixed client MAC, writes raw HTTP to port 8191 and checks the raw bytes
 * returned. Grants go in through the content provider, and a local upstream server echoes requests
 * so that relayed answers can be told from redirects. tearDown stops everything and waits for 8191
 * to refuse connections, since every test uses that same port.
 */
package net.dx.captiveportal.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    /**
     * Tests compare only this prefix, so the rest of the redirect answer is not checked.
     */
    private static final String REDIRECT = "HTTP/1.1 302 Moved temporarily\r\nLocation: http://127.0.0.1:" + MainActivity.PORTAL_PORT + "\r\n";
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    /**
     * One day in milliseconds: 1000*60*60 stays within int and the 24L makes the product a long,
     * 86,400,000.
     */
    private static final long DAY = 1000 * 60 * 60 * 24L;

    private ActivityController<MainActivity> activity;
    private CaptivePortalServer server;
    private ServerSocket upstream;

    @After
    public void tearDown() throws IOException, InterruptedException {
        // Each test sets only some of these, so null ones are skipped; the Activity path stops its
        // server in onDestroy, while the direct path needs server.onDestroy.
        if (activity != null) activity.destroy();
        if (server != null) server.onDestroy();
        if (upstream != null) upstream.close();
        portCloses();
    }

    /** Whether port 8191 refuses connections within five seconds: a closed ServerSocket stops listening only once its accepting thread wakes. */
    private static boolean portCloses() throws InterruptedException {
        // The 100 ms sleep runs in the loop's update after each try; only ConnectException, a
        // refused connection, counts as closed, any other IOException retries, and a successful
        // connect means still listening.
        for (int tries = 0; tries < 50; tries++, Thread.sleep(100)) {
            try {
                new Socket("127.0.0.1", 8191).close();
            } catch (ConnectException closed) {
                return true;
            } catch (IOException closing) {
            }
        }
        return false;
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

    /** Upstream on loopback that answers each request, chunked, with its request line less the version, a newline and its body; 404 for /missing. */
    private int startUpstream() throws IOException {
        // Port 0 lets the system pick a free port, returned so tests can put it in Host headers;
        // the socket binds to loopback only.
        upstream = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // One connection per pass until accept or I/O fails, which closing the socket in
            // tearDown causes and which ends the thread.
            while (true) {
                try (Socket socket = upstream.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String requestLine = reader.readLine();
                    int length = 0;
                    // Headers end at the first empty line; only Content-Length is used, and 16 is
                    // the length of "Content-Length: ".
                    for (String line; !(line = reader.readLine()).isEmpty(); ) {
                        if (line.startsWith("Content-Length: ")) length = Integer.parseInt(line.substring(16));
                    }
                    char[] form = new char[length];
                    // read may deliver fewer chars than asked, so it loops until length chars have
                    // arrived; without Content-Length the form stays empty.
                    for (int read = 0; read < length; ) read += reader.read(form, read, length - read);
                    // Drops the protocol version: "GET /some/path?q=1 HTTP/1.1" becomes "GET
                    // /some/path?q=1\n", followed by any form.
                    byte[] body = (requestLine.substring(0, requestLine.lastIndexOf(' ')) + "\n" + new String(form)).getBytes(StandardCharsets.UTF_8);
                    String status = requestLine.contains("/missing") ? "404 Not Found" : "200 OK";
                    // A single chunk sized in hex by the body's byte count, e.g. 19 bytes as "13",
                    // then the zero chunk; the relay tests expect the portal to pass on these
                    // bytes without the chunk framing.
                    socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nTransfer-Encoding: chunked\r\nAccept-Ranges: bytes\r\nX-Upstream: yes"
                            + "\r\nConnection: close\r\n\r\n" + Integer.toHexString(body.length) + "\r\n").getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().write(body);
                    socket.getOutputStream().write("\r\n0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return upstream.getLocalPort();
    }

    /** Sends raw data to the portal, in parts a moment apart, waiting for it to listen; returns all it answers before closing. */
    private static String send(String... parts) throws Exception {
        // Retries refused connections every 100 ms, up to 101 attempts, as the portal may not
        // listen yet right after starting; any other failure propagates.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 8191)) {
                // Reading runs until the portal closes the connection, so an answer left open
                // fails the test after 10 s instead of hanging.
                socket.setSoTimeout(10000);
                for (int i = 0; i < parts.length; i++) {
                    // Pauses 200 ms between parts so the portal can receive one request in
                    // separate pieces.
                    if (i > 0) Thread.sleep(200);
                    socket.getOutputStream().write(parts[i].getBytes(StandardCharsets.UTF_8));
                }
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
        // With no grant, a request to the portal's own address is expected to redirect, and the
        // port to close once the Activity is gone.
        assertTrue(get("/generate_204", "127.0.0.1:8191").startsWith(REDIRECT));
        activity.destroy();
        activity = null;
        assertTrue("port 8191 still open", portCloses());
    }

    @Test
    public void captiveCheckWithoutGrantRedirectsExceptForMi() throws Exception {
        startActivity();
        assertTrue(get("/generate_204", "connectivitycheck.gstatic.com").startsWith(REDIRECT));
        // A User-Agent of MI 9 on the same check must get the connection closed with nothing
        // written.
        assertEquals("", send("GET /generate_204 HTTP/1.1\r\nHost: connectivitycheck.gstatic.com\r\nUser-Agent: MI 9\r\n\r\n"));
    }

    @Test
    public void portalsOwnAddressRedirects() throws Exception {
        startActivity();
        assertTrue(get("/", "127.0.0.1").startsWith(REDIRECT));
        // Headers sent after a pause must still yield the redirect.
        assertTrue(send("GET / HTTP/1.1\r\n", "Host: 127.0.0.1\r\n\r\n").startsWith(REDIRECT));
    }

    @Test
    public void dataThatIsNotHttpGetsNoAnswer() throws Exception {
        startActivity();
        // Data with no HTTP request line must be met by closing the connection without a byte.
        assertEquals("", send("hello\r\n\r\n"));
    }

    @Test
    public void webRequestWithFreshGrantIsRelayed() throws Exception {
        int port = startUpstream();
        startServerForClientWithMac();
        grant(System.currentTimeMillis());
        // With a fresh grant the request reaches upstream, whose echo proves path and query
        // arrived unchanged; the checks require upstream headers kept, chunk framing removed, and
        // localhost hosts, 404s and even /generate_204 relayed rather than redirected.
        String path = get("/some/path?q=1", "127.0.0.1:" + port);
        assertTrue(path, path.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(path, path.contains("\r\nX-Upstream: yes\r\n"));
        assertFalse(path, path.contains("Transfer-Encoding"));
        assertTrue(path, path.endsWith("\r\n\r\nGET /some/path?q=1\n"));
        assertTrue(get("/", "localhost:" + port).endsWith("\r\n\r\nGET /\n"));
        String missing = get("/missing", "127.0.0.1:" + port);
        assertTrue(missing, missing.startsWith("HTTP/1.1 404 Not Found\r\n") && missing.endsWith("\r\n\r\nGET /missing\n"));
        assertTrue(get("/generate_204", "127.0.0.1:" + port).endsWith("\r\n\r\nGET /generate_204\n"));
    }

    @Test
    public void formWithFreshGrantIsPostedUpstream() throws Exception {
        int port = startUpstream();
        startServerForClientWithMac();
        grant(System.currentTimeMillis());
        // Absolute-form target: upstream must see only the path /form, with an empty body since no
        // Content-Length is sent.
        String absolute = send("POST http://127.0.0.1:" + port + "/form HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n");
        assertTrue(absolute, absolute.startsWith("HTTP/1.1 200 OK\r\n") && absolute.endsWith("\r\n\r\nPOST /form\n"));
        // A 7-byte form body must reach upstream intact after the headers.
        String form = send("POST /form HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nContent-Length: 7\r\n\r\na=1&b=2");
        assertTrue(form, form.endsWith("\r\n\r\nPOST /form\na=1&b=2"));
    }

    @Test
    public void onlyTheNewestGrantCountsAndOnlyForADay() throws Exception {
        int port = startUpstream();
        startServerForClientWithMac();
        assertTrue(get("/some/path", "127.0.0.1:" + port).startsWith(REDIRECT));
        // A grant a day and a minute old still redirects; once a fresh one is inserted,
        // newest-first order makes it decide and the request is relayed.
        grant(System.currentTimeMillis() - DAY - 60000);
        assertTrue(get("/some/path", "127.0.0.1:" + port).startsWith(REDIRECT));
        grant(System.currentTimeMillis());
        assertTrue(get("/some/path", "127.0.0.1:" + port).startsWith("HTTP/1.1 200 OK\r\n"));
    }
}
