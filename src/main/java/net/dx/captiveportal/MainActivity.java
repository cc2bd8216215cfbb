/*
 * Ties the captive portal's lifetime to this Activity: onCreate fetches the server from
 * CaptivePortalServer.getcaptivePortal, gives it PORTAL_PORT before starting it, and onDestroy
 * shuts that same server down before the Activity's own teardown.
 */
package net.dx.captiveportal;

import android.app.Activity;
import android.os.Bundle;

import net.dx.captiveportal.server.CaptivePortalServer;

/**
 * 启动捕获网络服务器，退出时关闭
 */
public class MainActivity extends Activity {

    /** 登录页面的端口，所有重定向都指向它 */
    public static final int PORTAL_PORT = 8080;

    private CaptivePortalServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        server = CaptivePortalServer.getcaptivePortal(this);
        server.setPort(PORTAL_PORT);
        server.startCaptivePortal();
    }

    @Override
    protected void onDestroy() {
        server.onDestroy();
        super.onDestroy();
    }
}
