package com.telravel.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telravel.mall.net.Net;
import com.telravel.mall.service.UpdateService;
import com.telravel.mall.util.SharedPreferencesUtil;

import java.net.URI;
import java.time.Duration;

import mallserver.MallServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start: launches the manifest's launcher activity as the launcher does,
 * against the stand-in server (started here on the app's default host unless mall.host is set),
 * and prints what the screens show. Run it with the README's start command; the test command
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        MallServer server = System.getProperty("mall.host") == null ? MallServer.start(URI.create(Net.getHost()).getPort()) : null;
        try {
            run();
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = start(launch);
        System.out.println("launcher: " + splash.getClass().getSimpleName() + ", splash: "
                + (SharedPreferencesUtil.getString("RESOURCE_APP_SPLASH", "").isEmpty() ? "default image" : "cached image"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity shell = start(shadowOf(splash).getNextStartedActivity());
        System.out.println("then: " + shell.getClass().getSimpleName() + " loading "
                + shadowOf((android.webkit.WebView) shell.findViewById(R.id.ws_webview)).getLastLoadedUrl()
                + " (server " + Net.getHost() + ")");
        // the system starts the services the shell asked for
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("version check: " + (next == null ? "up to date"
                : "opens " + next.getComponent().getShortClassName()));
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
