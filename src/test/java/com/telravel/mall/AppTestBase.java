package com.telravel.mall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telravel.mall.util.SharedPreferencesUtil;

import java.time.Duration;
import java.util.concurrent.Callable;

import mallserver.MallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-in server on a free port and points the app (Net's mall.host) at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MallServer server;

    @Before
    public void startServer() {
        server = MallServer.start(0);
        System.setProperty("mall.host", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds, background tasks included. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    protected static void login(String token, String userJson) {
        SharedPreferencesUtil.putString("USER_APP_TOKEN", token);
        SharedPreferencesUtil.putString("USER_INFO_JSON", userJson);
    }
}
