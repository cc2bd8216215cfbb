/*
 * Runs a small HTTP server for a hotspot that answers clients without a fresh authorization record
 * with a 302 redirect to this device, and proxies requests from authorized clients to the real
 * host. startCaptivePortal binds a listener on a worker thread, serverCaptivePortal accepts
 * connections and gives each its own thread, and dealSocket reads the raw request and passes it to
 * httpProxy. httpProxy parses the text into a header map and dispatches to getFun or postFun,
 * which choose between sendCaptive and openWeb. checkAuthority decides access by mapping the
 * client IP to a MAC through the kernel ARP table and looking that MAC up through a content
 * provider. One shared instance is kept by getcaptivePortal and cleared by onDestroy.
 */
package net.dx.captiveportal.server;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.dx.captiveportal.config.Log;
import net.dx.captiveportal.contentprovider.AuthorityTableMetaData;

@SuppressLint("DefaultLocale")
public class CaptivePortalServer {

    private final static String TAG = CaptivePortalServer.class.getName();

    /**
     * Only read by sendCaptive to build the redirect Location; it does not change the port the
     * listener binds, which is fixed in startCaptivePortal.
     */
    private int port;
    /**
     * Shared between the accept thread and closeCaptivePortal; null means no listener is open, so
     * the next start binds a new one.
     */
    ServerSocket serverSocket;
    Context context;
    /**
     * Path fragment of the connectivity-check request Android sends; getFun treats any path
     * containing it as a probe.
     */
    static final String Captive = "generate_204";
    /**
     * Filled by sendCaptive with the local IP and port; Connection: close tells the client the
     * socket ends after this reply.
     */
    static final String CaptiveHttp = "HTTP/1.1 302 Moved temporarily\r\nLocation: http://%s:%d\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
    private final static String NEWLINE = "\r\n";
    private static CaptivePortalServer captivePortal;
    /**
     * 86,400,000 ms; checkAuthority treats an authorization older than this as expired.
     */
    private static final long DAY = 1000 * 60 * 60 * 24l;

    public CaptivePortalServer(Context context) {
        this.context = context;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Creates the instance on first use; the Context from that first call is the one kept, and
     * later calls' contexts are ignored until onDestroy clears the instance.
     */
    public static synchronized CaptivePortalServer getcaptivePortal(Context context) {
        if (captivePortal == null) captivePortal = new CaptivePortalServer(context);
        return captivePortal;
    }


    /**
     * 启动服务器
     */
    public void startCaptivePortal() {
        // Binding and the blocking accept loop run off the caller's thread, so this returns at
        // once; a bind failure is only logged and the thread ends.
        new Thread() {
            public void run() {
                if (serverSocket == null) {
                    try {
                        serverSocket = new ServerSocket(8191);
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                        return;
                    }
                }
                serverCaptivePortal(serverSocket);
                super.run();
            }
        }.start();
    }

    /**
     * Blocks for the life of the listener, starting one thread per connection so a slow client
     * doesn't stall others; the loop ends only when accept throws, for example after
     * closeCaptivePortal closes the socket.
     */
    public void serverCaptivePortal(ServerSocket serverSocket) {
        Log.e(TAG, "启动serverCaptivePortal");
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Log.e(TAG, socket.toString());
                Thread dealSocketThread = new Thread(new SocketRunnable(socket));
                dealSocketThread.start();
            }
        } catch (IOException e) {
            Log.e(TAG, "serverCaptivePortal=" + e.toString());
        }

    }

    class SocketRunnable implements Runnable {

        public Socket socket;

        public SocketRunnable(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            dealSocket(socket);
        }

    }

    /**
     * 关闭捕获网络
     */
    public void closeCaptivePortal() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            // Cleared even if close failed, so a later startCaptivePortal binds a fresh socket.
            serverSocket = null;
        }
    }

    /**
     * 处理socket
     */
    public void dealSocket(Socket socket) {
        try {
            try {
                OutputStream out = socket.getOutputStream();// 输出流
                InputStream in = socket.getInputStream();// 输入流
                byte[] bt = new byte[1024];
                int len;
                String htmls = "";
                String remoteIp = socket.getInetAddress().getHostAddress();
                String localIp = socket.getLocalAddress().getHostAddress();
                // 读到请求头结束的空行为止，之后读完已到达的数据
                while ((!htmls.contains(NEWLINE + NEWLINE) || in.available() > 0) && (len = in.read(bt)) != -1) {
                    htmls += new String(bt, 0, len);
                }
                Log.e(TAG, "htmls->" + htmls);
                // A request line without the literal HTTP/1.1, such as HTTP/1.0, gets no reply and
                // the socket is just closed.
                if (!"".equals(htmls) && htmls.contains("HTTP/1.1")) {
                    httpProxy(localIp, remoteIp, out, in, htmls);
                } else {
                    Log.w(TAG, "htmls->null");
                }
                out.close();
                in.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 如果截获到的数据包含有http
     */
    public void httpProxy(String localIp, String remoteIp, OutputStream out, InputStream in, String htmls) throws IOException, MalformedURLException {
        Map<String, List<String>> htmlMap = parseHeaderFields(htmls);// 将流数据解析成http头
        // parseHeaderFields stores the request line under HEAD; without it nothing is sent back.
        List<String> gets = htmlMap.get("HEAD");
        if (gets != null) {
            Log.d(TAG, "gets->" + gets.toString());
            String get = gets.get(0);
            // GET is tested first, so a request line containing both words is handled as GET.
            if (get.contains("GET")) {
                getFun(localIp, remoteIp, out, htmlMap, get);
            } else if (get.contains("POST")) {
                postFun(localIp, remoteIp, out, htmlMap, get, htmls);
            } else {
                Log.d(TAG, "不知道什么请求");
                // 不知道什么请求
            }
        }
    }

    /**
     * 表单提交请求
     *
     * @throws MalformedURLException
     * @throws IOException
     */
    private void postFun(String localIp, String remoteIp, OutputStream out, Map<String, List<String>> htmlMap, String get, String htmls) throws IOException, MalformedURLException {
        String http = get.substring(get.indexOf(" ") + 1, get.lastIndexOf(" "));
        if (http.startsWith("/")) http = htmlMap.get("Host").get(0) + http;// 只有路径时加上Host
        int body = htmls.indexOf(NEWLINE + NEWLINE);// 请求头之后是表单内容
        // The body is never null here, even when empty, so openWeb always forwards this request as
        // POST.
        openWeb(localIp, remoteIp, out, http, htmlMap, body < 0 ? "" : htmls.substring(body + 4));
    }

    /**
     * GET请求
     *
     * @throws MalformedURLException
     * @throws IOException
     */
    protected void getFun(String localIp, String remoteIp, OutputStream out, Map<String, List<String>> htmlMap, String get) throws IOException, MalformedURLException {
        // For "GET /generate_204 HTTP/1.1" this yields "/generate_204"; an absolute-form target
        // starts at the first slash of its scheme.
        String s = get.substring(get.indexOf("/"), get.lastIndexOf(" "));
        if (s.contains(Captive)) {
            // 安卓检查是否有联网权限
            if (!checkAuthority(remoteIp)) {// 发现没有联网权限
                Log.d(TAG, "没有权限，无法访问网络");
                List<String> agents = htmlMap.get("User-Agent");
                // User agents containing MI get no response at all; dealSocket just closes the
                // socket.
                if (agents != null && agents.get(0).contains("MI")) {
                    Log.d(TAG, "恶心的小米");
                    // 恶心的小米
                } else {
                    sendCaptive(localIp, out);
                }
            } else {// 有联网权限，转发检查请求
                // openWeb repeats the authority check itself, so every forwarding branch below
                // still redirects unauthorized clients.
                openWeb(localIp, remoteIp, out, htmlMap.get("Host").get(0) + s, htmlMap, null);
            }
        } else if (s.length() > 1) {
            // 表单提交在根域名后面添加了
            Log.i(TAG, s);
            String http = htmlMap.get("Host").get(0);
            http += s;
            openWeb(localIp, remoteIp, out, http, htmlMap, null);
        } else if ("/".equals(s)) {
            String http = htmlMap.get("Host").get(0);
            // hotspot
            if (http.contains(localIp)) {
                // http://192.168.43.1/hotspot-detect.html
                // 安卓需要友好提示
                sendCaptive(localIp, out);
            } else {
                // http://www.baidu.com/
                // ios打开网站
                openWeb(localIp, remoteIp, out, http, htmlMap, null);
            }

        } else {
            Log.e(TAG, "未知数据");
            // 不知道什么请求
        }
    }

    /**
     * 发送安卓提示
     */
    public void sendCaptive(String ip, OutputStream out) throws IOException {
        Log.d(TAG, "send CaptiveHttp");
        out.write(String.format(CaptiveHttp, ip, port).getBytes());
        out.flush();
    }

    /**
     * 打开网页
     *
     * @param host   请求的主机
     * @param htmlMap 请求头
     * @param body   POST的表单内容，GET为null
     * @throws MalformedURLException
     * @throws IOException
     */
    public void openWeb(String localIp, String remoteIp, OutputStream out, String host, Map<String, List<String>> htmlMap, String body) throws MalformedURLException, IOException {
        if (!checkAuthority(remoteIp)) {// 发现没有联网权限
            Log.d(TAG, "没有权限，无法访问网络");
            sendCaptive(localIp, out);
            return;
        }
        if (host.indexOf("http://") != 0) {
            host = "http://" + host;
        }
        Log.d(TAG, "proxy=" + host);
        URL urls = new URL(host);
        HttpURLConnection urlConnection = (HttpURLConnection) urls.openConnection();
        // Client headers must be set before getOutputStream or getResponseCode, since those open
        // the connection.
        setRequestProperty(htmlMap, urlConnection);
        try {
            if (body != null) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                OutputStream post = urlConnection.getOutputStream();
                post.write(body.getBytes());
                post.close();
            }
            // A status of 400 or above only has a body through getErrorStream, so the client still
            // sees the upstream error page.
            InputStream in = new BufferedInputStream(urlConnection.getResponseCode() < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream());
            Map<String, List<String>> map = urlConnection.getHeaderFields();
            byte[] bt = new byte[1024];
            int len;
            // The rebuilt header block goes out before any body bytes; the body is then relayed in
            // 1024-byte chunks and also collected as text for the log.
            String html = getHeaderFields(map);
            out.write(html.getBytes());
            while ((len = in.read(bt)) != -1) {
                out.write(bt, 0, len);
                html += new String(bt, 0, len);
            }
            Log.i(TAG, "html<-" + html);
            out.flush();
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * 销毁主机端
     */
    public void onDestroy() {
        closeCaptivePortal();
        // Clearing the instance lets the next getcaptivePortal build a new one with a new Context.
        captivePortal = null;
    }

    /**
     * 获取流中Header
     */
    public Map<String, List<String>> parseHeaderFields(String html) {
        String[] htmls = html.split(NEWLINE);
        Map<String, List<String>> headerFields = new HashMap<String, List<String>>();
        for (int i = 0; i < htmls.length; i++) {
            // Only lines with exactly one ": " become name/value pairs; the request line, the
            // blank line, body lines and values that themselves contain ": " fall to the else
            // branch.
            String[] headerField = htmls[i].split(": ");
            String key = null;
            List<String> values = new ArrayList<String>();
            if (headerField.length == 2) {
                if (!TextUtils.isEmpty(headerField[1])) {
                    // When a cookie value holds both checked names, it is split just before the
                    // one not at the start: "A=1; B=2" becomes the entries "A=1; " and "B=2",
                    // rejoined later with a space.
                    if (headerField[0].contains("Cookie") && headerField[1].contains("BAIDUID")
                            && headerField[1].contains("NBID")) {
                        String mate = "BAIDUID";
                        if (headerField[1].indexOf(mate) == 0) {
                            mate = "NBID";
                        }
                        values.add(headerField[1].substring(0, headerField[1].indexOf(mate)));
                        values.add(headerField[1].substring(headerField[1].indexOf(mate),
                                headerField[1].length()));
                    } else {
                        values.add(headerField[1]);
                    }
                }
                // Host is normalized so getFun and postFun can look it up whatever the client's
                // case; other names keep the client's case.
                key = "host".equalsIgnoreCase(headerField[0]) ? "Host" : headerField[0];
            } else {
                if (!TextUtils.isEmpty(headerField[0])) {
                    if (headerField[0].contains("POST") || headerField[0].contains("GET")) {
                        // Other non-header lines, including the blank line and body, go under the
                        // null key.
                        key = "HEAD";
                    }
                    values.add(headerField[0]);
                }
            }
            // HashMap keeps one entry per key, so a repeated header name, or several null-key
            // lines, leaves only the last one.
            headerFields.put(key, values);
        }
        return headerFields;
    }

    /**
     * 拼接流中Header
     */
    public String getHeaderFields(Map<String, List<String>> map) {
        StringBuffer buf = new StringBuffer();
        Set<Entry<String, List<String>>> set = map.entrySet();
        for (Entry<String, List<String>> type : set) {
            String key = type.getKey();
            // 转发的是解码后的内容，长度和分块头不再适用
            if ("Content-Length".equalsIgnoreCase(key) || "Transfer-Encoding".equalsIgnoreCase(key)) continue;
            List<String> value = type.getValue();
            String values = "";
            for (String string : value) {
                // Several values are joined with spaces: Set-Cookie values "a=1" and "b=2" become
                // "Set-Cookie: a=1 b=2".
                values += string + " ";
            }
            values = values.trim();
            // HttpURLConnection reports the status line under the null key, so it is moved to the
            // front to start the response.
            if (key == null) {// 状态行放在最前
                buf.insert(0, values + NEWLINE);
            } else {
                buf.append(key + ": " + values + NEWLINE);
            }
        }
        // The blank line ends the header block; with Content-Length dropped, the client learns the
        // body's end when dealSocket closes the socket.
        buf.append(NEWLINE);
        return buf.toString();
    }

    /**
     * 设置头部请求
     *
     * @param urlConnection
     */
    public void setRequestProperty(Map<String, List<String>> map, HttpURLConnection urlConnection) {

        Set<Entry<String, List<String>>> set = map.entrySet();
        for (Entry<String, List<String>> type : set) {
            String key = type.getKey();
            List<String> value = type.getValue();
            String values = "";
            for (String string : value) {
                values += string + " ";
            }
            values = values.trim();
            // The null key holds non-header lines from parseHeaderFields and is never sent
            // upstream.
            if (key != null) {
                urlConnection.setRequestProperty(key, values);
            }
        }
    }

    /**
     * 通过查找数据库判断用户是否拥有上网权限
     *
     * @return true:有权限
     */
    public boolean checkAuthority(String ip) {
        boolean ok = false;
        String mac = getRemoteMac(ip);
        Log.e(TAG, "ip=" + ip + ",mac=" + mac);
        if (mac != null) {
            ContentResolver cr = context.getContentResolver();
            // Looks up the MAC from getRemoteMac under the provider URI with "2" appended; only
            // the first matching row is read.
            Cursor cursor = cr.query(Uri.withAppendedPath(AuthorityTableMetaData.CONTENT_URI, "2"), null, "mac=?", new String[]{mac},
                    null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                    time = System.currentTimeMillis() - time;
                    // A record stamped 23 hours ago passes; one stamped 25 hours ago, or in the
                    // future, fails.
                    if (time >= 0 && time < DAY) {
                        ok = true;
                    }
                }
                cursor.close();
            }
        }
        return ok;
    }

    /**
     * 通过ARP表反查远程设备Mac
     *
     * @return Mac
     */
    public String getRemoteMac(String ip) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // /proc/net/arp columns are IP, HW type, Flags, HW address, Mask, Device; the
                // header line's fourth token "type" fails the MAC pattern and is skipped.
                String[] splitted = line.split(" +");
                if ((splitted != null) && (splitted.length >= 4)) {
                    // Basic sanity check
                    String mac = splitted[3];
                    // Any two characters per group pass, so this only checks the colon layout.
                    if (mac.matches("..:..:..:..:..:..")) {
                        if (splitted[0].equals(ip)) {
                            // Uppercased so lookups in checkAuthority always use one fixed case.
                            return mac.toUpperCase();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(getClass().toString(), e.getMessage());
            // A read failure counts as an unknown MAC, which checkAuthority treats as not
            // authorized.
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.e(getClass().toString(), e.getMessage());
            }
        }
        return null;
    }
}
