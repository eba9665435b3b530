/*
 * Robolectric tests for app start and update: the splash screen, the web shell, the update
 * service's version check, downloading and installing an APK, uploading crash logs and fetching
 * the splash at boot, and reading request results. Most tests go through the activities and
 * services, with the main looper clock moved by hand. Files come from the fixture folder, and
 * answers come from the mall server. Splash state is seeded through preferences and the download
 * folder before the activity is built. Most tests poll with waitUntil, because downloads and
 * requests finish off the test thread.
 */
package com.telravel.mall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.net.Net;
import com.telravel.mall.req.LoginCookieSynTask;
import com.telravel.mall.service.UpdateService;
import com.telravel.mall.service.Version;
import com.telravel.mall.ui.LoginV2UI;
import com.telravel.mall.ui.MainUI;
import com.telravel.mall.ui.MainWebUI;
import com.telravel.mall.ui.NewVersionUI;
import com.telravel.mall.ui.WelcomeUI;
import com.telravel.mall.util.FileUtils;
import com.telravel.mall.util.SharedPreferencesUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import mallserver.MallServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class StartAndUpdateTest extends AppTestBase {
    /**
     * Fixture folder, relative to the working directory; holds the CDN files (splash.png,
     * mall-2.0.apk) and the users.json copied into a fresh server's data.
     */
    private static final Path DATA = Paths.get("stubs/mallserver-data");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startShowsCachedSplashThenOpensWebShell() throws Exception {
        Application app = app();
        assertTrue(app instanceof WsApplication);
        // The end time is one day ahead (86400000 ms), and the image is cached, so WelcomeUI can
        // show it for the 3000 ms staytime written by splash().
        splash(System.currentTimeMillis() + 86400000L, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeUI welcome = (WelcomeUI) Robolectric.buildActivity(WelcomeUI.class, launch).setup().get();
        // 64 is the width of the cached fixture image; without it the launcher icon (48 wide)
        // shows, as in expiredSplashShowsNoCachedImage.
        assertEquals(64, splashWidth(welcome));
        // 2900 ms is just under the 3000 ms staytime, so the shell must not have started yet; the
        // next 100 ms reaches 3000 and it does.
        idle(2900);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(100);
        assertEquals(MainWebUI.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void webShellLoadsHostWithTokenAndKeepsPageAcrossRecreation() throws Exception {
        login("tok-42", "{}");
        ActivityController<MainWebUI> c = Robolectric.buildActivity(MainWebUI.class).setup();
        ShadowWebView web = shadowOf((android.webkit.WebView) c.get().findViewById(R.id.ws_webview));
        assertEquals(Net.getHost(), web.getLastLoadedUrl());
        // The stored login token goes out as a "token" header on the first page load.
        assertEquals("tok-42", web.getLastAdditionalHttpHeaders().get("token"));
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        // The shell asks the update service to check the version with the extra checkversion =
        // "1".
        assertEquals("1", service.getStringExtra("checkversion"));
        idle(0);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Two history entries, so after recreate the shell reloads the last one, "/#/goods",
        // instead of the host.
        web.pushEntryToHistory(Net.getHost());
        web.pushEntryToHistory(Net.getHost() + "/#/goods");
        c.recreate();
        web = shadowOf((android.webkit.WebView) c.get().findViewById(R.id.ws_webview));
        assertEquals(Net.getHost() + "/#/goods", web.getLastLoadedUrl());
        // The first back key is consumed by going back in the WebView history.
        assertTrue(c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        // The next back key only shows the press-again-to-exit toast and leaves the activity
        // running.
        c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次, 退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(c.get().isFinishing());

        // the shell's page goes to login while no MainUI was ever created
        MainUI.instance = null;
        android.webkit.WebView view = c.get().findViewById(R.id.ws_webview);
        // With MainUI.instance cleared, the login URL is intercepted and opens LoginV2UI instead
        // of loading in the WebView.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, Net.getLoginUrl()));
        assertEquals(LoginV2UI.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void versionCheckOpensNewVersionThatDownloadsAndInstalls() throws Exception {
        runShellService();
        Intent update = nextActivity();
        assertEquals(NewVersionUI.class.getName(), update.getComponent().getClassName());
        NewVersionUI ui = Robolectric.buildActivity(NewVersionUI.class, update).setup().get();
        // The name and description come from the server's version.json as answered to the shell's
        // check.
        assertEquals("版本号2.0.0", text(ui, R.id.versionname_tv));
        assertTrue(text(ui, R.id.version_tv).startsWith("1. 首页改版"));
        ui.findViewById(R.id.cancel_btn).performClick();
        assertTrue(ui.isFinishing());

        // A fresh instance is needed because cancel finished the previous one.
        ui = Robolectric.buildActivity(NewVersionUI.class, update).setup().get();
        ui.findViewById(R.id.update_btn).performClick();
        ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
        Intent install = nextActivity();
        // The download has completed by the time the install intent arrives, so the bar reads 100.
        assertEquals(100, bar.getProgress());
        assertEquals("开始安装..", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri apk = install.getData();
        assertEquals("content", apk.getScheme());
        // The APK is handed over through the app's FileProvider as a content URI, not as a file
        // path.
        assertEquals("com.telravel.mall.fileprovider", apk.getAuthority());
        assertEquals("mall-2.0.apk", apk.getLastPathSegment());
        // The downloaded file must match the CDN fixture byte for byte.
        assertArrayEquals(Files.readAllBytes(DATA.resolve("cdn/app/mall-2.0.apk")), Files.readAllBytes(
                new File(FileUtils.getPath(FileUtils.FolderType.DOWNLOAD), "mall-2.0.apk").toPath()));

        // Version code 3 points at a file the CDN lacks, so the download fails.
        Version missing = new Version();
        missing.setVersionCode(3);
        missing.setDownloadUrl(Net.getCdnHost() + "app/missing.apk");
        ui = Robolectric.buildActivity(NewVersionUI.class, new Intent(app(), NewVersionUI.class)
                .putExtra("version", missing)).setup().get();
        ui.findViewById(R.id.update_btn).performClick();
        ProgressDialog pending = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The failure alert appears only after the progress dialog closes, so the test polls for
        // that first.
        waitUntil(() -> !pending.isShowing());
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下载失败", shadowOf(failed).getTitle().toString());
        assertTrue(failed.isShowing());
    }

    @Test
    public void bootSyncUploadsCrashAndOldLogsAndFetchesSplash() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The uncaught exception on this thread is caught by the app's handler, which stores it
        // under CRASH_LOG_CONTENT.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boot-crash");
        });
        crash.start();
        crash.join();
        assertTrue(SharedPreferencesUtil.getString("CRASH_LOG_CONTENT", "").contains("boot-crash"));
        File logs = new File(FileUtils.getPath(FileUtils.FolderType.ERROR_LOG));
        Files.write(new File(logs, "old.log").toPath(), "old crash".getBytes());
        // Not cached, so the boot sync has to download splash.png.
        splash(System.currentTimeMillis() + 86400000L, false);
        File img = new File(FileUtils.getPath(FileUtils.FolderType.DOWNLOAD), "splash.png");
        long size = Files.size(DATA.resolve("cdn/splash.png"));

        runShellService();
        // Waits until the image has its full fixture size, the log folder is empty, and the server
        // holds at least 3 uploads.
        waitUntil(() -> img.length() == size && logs.list().length == 0 && server.errorLogs().size() >= 3);
        List<String> uploaded = server.errorLogs();
        assertTrue(uploaded.contains("old crash"));
        // The crash text must appear in exactly two uploaded entries.
        assertEquals(2, uploaded.stream().filter(s -> s.contains("boot-crash")).count());
        // The stored crash text is cleared once uploaded.
        assertEquals("", SharedPreferencesUtil.getString("CRASH_LOG_CONTENT", ""));
        assertArrayEquals(Files.readAllBytes(DATA.resolve("cdn/splash.png")), Files.readAllBytes(img.toPath()));
    }

    @Test
    public void versionComparisonOpensOnlyHigherCode() throws Exception {
        // A separate server gets its own data folder, so version.json can be rewritten between
        // checks.
        File data = tmp.newFolder();
        Files.copy(DATA.resolve("users.json"), data.toPath().resolve("users.json"));
        System.setProperty("mallserver.data", data.getPath());
        // Port 0 lets the server pick a free port; the property is cleared right after so only
        // this server reads that folder.
        MallServer other = MallServer.start(0);
        System.clearProperty("mallserver.data");
        try {
            // Points the app's requests at the separate server.
            System.setProperty("mall.host", "http://127.0.0.1:" + other.getPort());
            UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
            // Three answers: code 1, no versionCode at all, and code 2; only the third may open
            // the update screen.
            String[] codes = {"\"versionCode\": 1,", "", "\"versionCode\": 2,"};
            for (String code : codes) {
                Files.write(data.toPath().resolve("version.json"), ("{" + code
                        + "\"versionName\": \"v\", \"descript\": \"d\", \"apk\": \"a.apk\"}").getBytes());
                service.run();
                idle(0);
                // The code string is the failure message; code.contains("2") is true only for the
                // third entry, e.g. "" expects no activity.
                assertEquals(code, code.contains("2"), shadowOf(app()).getNextStartedActivity() != null);
            }
        } finally {
            // The server is stopped even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void expiredSplashShowsNoCachedImage() throws Exception {
        // An end time one second in the past makes the cached splash expired.
        splash(System.currentTimeMillis() - 1000, true);
        WelcomeUI welcome = Robolectric.buildActivity(WelcomeUI.class).setup().get();
        assertEquals(48, splashWidth(welcome)); // the launcher icon
    }

    @Test
    public void requestTaskReadsBothAnswerFormatsAndFailure() throws Exception {
        LoginV2UI ui = Robolectric.buildActivity(LoginV2UI.class).setup().get();
        ((TextView) ui.findViewById(R.id.user_et)).setText("13800000001");
        ((TextView) ui.findViewById(R.id.password_et)).setText("123456");
        String host = Net.getHost();
        // An unknown path under the host makes the login request fail, so the network-error toast
        // shows and no token is saved.
        System.setProperty("mall.host", host + "/none");
        ui.findViewById(R.id.login_btn).performClick();
        waitUntil(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(SharedPreferencesUtil.getString("USER_APP_TOKEN", null));

        System.setProperty("mall.host", host);
        // The index API and the error-log upload answer in different formats; isOk must accept
        // both.
        LoginCookieSynTask task = new LoginCookieSynTask("none");
        task.setResult(HttpUtils.sendReqJson(Net.getApiHost() + "/api/app/index"));
        assertTrue(task.isOk());
        task.setResult(HttpUtils.sendReqJson(Net.getHost() + "/app/uploadErrorLog.do", new String[]{"content"}, "x"));
        assertTrue(task.isOk());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int splashWidth(WelcomeUI welcome) {
        Drawable d = ((ImageView) welcome.findViewById(R.id.welcome_img)).getDrawable();
        // Assumes the image view holds a bitmap drawable.
        return ((BitmapDrawable) d).getBitmap().getWidth();
    }

    private static void splash(long endtime, boolean cached) throws Exception {
        SharedPreferencesUtil.putString("RESOURCE_APP_SPLASH",
                "{\"image\":\"splash.png\",\"endtime\":" + endtime + ",\"staytime\":3000}");
        File img = new File(FileUtils.getPath(FileUtils.FolderType.DOWNLOAD), "splash.png");
        // Deleted first so that an image left by an earlier test does not count as cached when
        // cached is false.
        img.delete();
        if (cached) {
            Files.copy(DATA.resolve("cdn/splash.png"), img.toPath());
        }
    }

    /** Starts the shell (permissions granted) and runs the service it asks for, as the system would. */
    private static void runShellService() throws Exception {
        // Grants every permission the package requests.
        shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.buildActivity(MainWebUI.class).setup();
        Intent service = shadowOf(app()).getNextStartedService();
        // Runs the service with the exact intent the shell started, as flags 0 and start id 1.
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
    }

    private static Intent nextActivity() throws Exception {
        Intent[] got = new Intent[1];
        // A one-element array carries the intent out of the lambda, which can only read
        // effectively final locals.
        waitUntil(() -> (got[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return got[0];
    }
}
