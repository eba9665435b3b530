/*
 * Drives MainUI under Robolectric against the server field inherited from AppTestBase, checking
 * the four-tab bar, the home body built from page models, the activity banner, the web tabs, the
 * mine tab's choice of page by role, and the rotating notice. Each test builds the activity,
 * clicks panels and then drains the main looper, so work posted by a click has run before the
 * assertions. Loads that finish later are awaited with waitUntil conditions. Navigation is checked
 * through the activity shadow's queue of started intents, and each read takes one intent off it,
 * so the order of clicks and reads matters.
 */
package com.telravel.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.ChildUI;
import com.telravel.mall.ui.LoginV2UI;
import com.telravel.mall.ui.MainUI;
import com.telravel.mall.ui.component.ComponentArticle;
import com.telravel.mall.ui.component.ComponentNav;
import com.telravel.mall.ui.component.ComponentNotice;
import com.telravel.mall.ui.component.ComponentRecommend;
import com.telravel.mall.ui.component.ComponentShowBox;
import com.telravel.mall.ui.component.ComponentSwiper;
import com.telravel.mall.ui.fragment.HomeFragment;
import com.telravel.mall.ui.fragment.Tab2Fragment;
import com.telravel.mall.ui.fragment.Tab3Fragment;
import com.telravel.mall.ui.fragment.Tab4Fragment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import mallserver.MallServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    @Test
    public void tabsFollowSelectionGateMineAnswerIntentResultAndBack() throws Exception {
        // setup() runs the whole lifecycle through resume, so tab 1 is already selected before any
        // click.
        ActivityController<MainUI> c = Robolectric.buildActivity(MainUI.class).setup();
        MainUI m = c.get();
        assertTab(m, 1);
        // Tab 3 and then tab 2 are clicked straight after each other; assertTab(m, 2) checks that
        // the last click wins and no highlight is left on tab 3.
        click(m, R.id.tab3_panel);
        click(m, R.id.tab2_panel);
        assertTab(m, 2);
        // Clicking the mine tab while logged out starts LoginV2UI instead of switching, so the
        // selection stays on tab 2 and no Tab4Fragment is added.
        click(m, R.id.tab4_panel);
        assertEquals(LoginV2UI.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTab(m, 2);
        assertNull(frag(m, Tab4Fragment.class));

        String url = Net.getVueHost() + "/article/detail?detailId=3001";
        // newIntent delivers the intent to the running activity rather than building a new one;
        // index 3 selects tab 3 and the url replaces that tab's default page, and idle() runs the
        // posted fragment work.
        c.newIntent(new Intent(m, MainUI.class).putExtra("index", 3).putExtra("url", url));
        idle();
        assertTab(m, 3);
        WebView w = web(frag(m, Tab3Fragment.class));
        assertEquals(url, shadowOf(w).getLastLoadedUrl());

        Intent page = new Intent(m, ChildUI.class);
        // A result for request code 11 makes the tab-3 web view reload its default page, replacing
        // the detail url loaded above.
        m.startActivityForResult(page, 11);
        shadowOf(m).receiveResult(page, 11, new Intent());
        assertEquals(Net.getTab3Url(), shadowOf(w).getLastLoadedUrl());

        // The first back press is consumed and only shows the press-again toast, so the activity
        // must not be finishing yet.
        assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次, 退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
    }

    @Test
    public void homeBuildsBodyFromPageModelsSkipsUnknownAndSaysWhenLoadFails() throws Exception {
        // Inserting an unknown model code at index 1 must not change the body: it still ends up
        // with exactly the six known components, so unknown entries are skipped.
        serveWithExtraModel("{\"modelCode\":\"hotSale\",\"models\":[]}");
        MainUI m = Robolectric.buildActivity(MainUI.class).setup().get();
        ViewGroup body = m.findViewById(R.id.body);
        ImageView recommend = m.findViewById(R.id.component_image);
        // The child count alone is not enough, because the notice text, article title and
        // recommend image arrive later, so all four conditions are awaited.
        waitUntil(() -> body.getChildCount() == 6 && text(m, R.id.notice_tv).length() > 0
                && text(m, R.id.article_title_tv).length() > 0 && recommend.getDrawable() != null);
        // The body's children follow the order of the page models, and the inserted unknown entry
        // leaves no gap.
        Class<?>[] kinds = {ComponentSwiper.class, ComponentNav.class, ComponentArticle.class,
                ComponentShowBox.class, ComponentNotice.class, ComponentRecommend.class};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], body.getChildAt(i).getClass());
        }
        // Three pages matches the number of swiper entries in the server data.
        assertEquals(3, ((ViewPager) m.findViewById(R.id.banner_pager)).getAdapter().getCount());

        // Nav is the second body child; clicking its item at index 1 opens a ChildUI whose url is
        // the vue host plus that item's link.
        ViewGroup nav = body.getChildAt(1).findViewById(R.id.view_container);
        assertEquals(4, nav.getChildCount());
        assertEquals("新品", text(nav.getChildAt(1), R.id.nav_txt));
        nav.getChildAt(1).performClick();
        assertEquals(Net.getVueHost() + "/goods/list?sort=new", childUrl(m));

        assertEquals("春季穿搭指南", text(m, R.id.article_title_tv));
        // The more link and each article row open ChildUI; the row at index 1 carries detailId
        // 3003 from the server data, so ids are not row positions.
        m.findViewById(R.id.article_more_tv).performClick();
        assertEquals(Net.getVueHost() + "/article/index", childUrl(m));
        ViewGroup rows = m.findViewById(R.id.article_listpanel);
        assertEquals(3, rows.getChildCount());
        assertEquals("数码新品上手体验", text(rows.getChildAt(1), R.id.article_title_tv));
        rows.getChildAt(1).performClick();
        assertEquals(Net.getVueHost() + "/article/detail?detailId=3003", childUrl(m));

        // Show boxes are the fourth body child, and the box at index 2 links to categoryId 103.
        ViewGroup boxes = body.getChildAt(3).findViewById(R.id.view_container);
        assertEquals(4, boxes.getChildCount());
        boxes.getChildAt(2).performClick();
        assertEquals(Net.getVueHost() + "/goods/list?categoryId=103", childUrl(m));
        assertEquals("优选数码旗舰店", text(m, R.id.notice_tv));

        // The notice view is kept from before the reload so its text can be watched afterwards.
        TextView oldNotice = m.findViewById(R.id.notice_tv);
        // Clearing earlier toasts lets showedToast see only the toast from the reload below.
        ShadowToast.reset();
        click(m, R.id.tab2_panel);
        click(m, R.id.tab1_panel);
        waitUntil(() -> ShadowToast.showedToast("加载成功"));
        // Six children after the reload means the body is rebuilt rather than appended to.
        assertEquals(6, body.getChildCount());
        String shown = oldNotice.getText().toString();
        // Idling four seconds is longer than the three-second rotation seen in
        // noticeCycleWrapsToFirstStoreAfterLast, so unchanged text shows nothing rotates this view
        // after the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(shown, oldNotice.getText().toString());

        // With the server stopped, the next home reload must end in the failure toast.
        server.stop();
        m.findViewById(R.id.tab1_panel).performClick();
        waitUntil(() -> ShadowToast.showedToast("加载失败"));
    }

    @Test
    public void activityBannerHidesLoggedOutAndRecordsViewAndOpensCouponsLoggedIn() throws Exception {
        MainUI m = Robolectric.buildActivity(MainUI.class).setup().get();
        View banner = m.findViewById(R.id.component_activity);
        ImageView img = m.findViewById(R.id.activity_img);
        // The queue is emptied first so the assertNull below covers only the banner click.
        shadowOf(m).clearNextStartedActivities();
        waitUntil(() -> banner.getVisibility() == View.VISIBLE && img.getDrawable() != null);
        // Logged out, clicking the banner hides it and starts nothing.
        banner.performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertNull(shadowOf(m).getNextStartedActivity());

        // After a real login the home reload shows the banner again, and a click now opens the
        // coupon list.
        loginByServer("13800000000");
        m.findViewById(R.id.tab1_panel).performClick();
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        waitUntil(() -> shadowOf(m).peekNextStartedActivity() != null);
        assertEquals(Net.getVueHost() + "/user/coupon/list", childUrl(m));
        // This extra viewActivity call returns 2 views, so exactly one view of activity 1001 had
        // been recorded before it.
        JSONObject again = HttpUtils.sendReqJson(Net.getApiHost() + "/api/app/viewActivity",
                new String[]{"activityId"}, "1001");
        assertEquals(2, again.getJSONObject("data").getIntValue("views"));
    }

    @Test
    public void webTabsLoadTheirPagesAndHomeFragmentSearchesOpensMapAndFills() throws Exception {
        MainUI m = Robolectric.buildActivity(MainUI.class).setup().get();
        click(m, R.id.tab2_panel);
        Tab2Fragment t2 = frag(m, Tab2Fragment.class);
        assertEquals(Net.getTab2Url(), shadowOf(web(t2)).getLastLoadedUrl());
        // The register button inside tab 2 opens a ChildUI on the host's hash route, not on the
        // vue host.
        t2.getView().findViewById(R.id.register_btn).performClick();
        assertEquals(Net.getHost() + "#/store/apply", childUrl(m));
        click(m, R.id.tab3_panel);
        assertEquals(Net.getTab3Url(), shadowOf(web(frag(m, Tab3Fragment.class))).getLastLoadedUrl());
        // This number's role in the server data maps to the store page, and the mine tab must send
        // the login token as the token request header.
        String token = loginByServer("13900000000");
        click(m, R.id.tab4_panel);
        WebView mine = web(frag(m, Tab4Fragment.class));
        assertEquals(Net.getTabStoreUrl(), shadowOf(mine).getLastLoadedUrl());
        assertEquals(token, shadowOf(mine).getLastAdditionalHttpHeaders().get("token"));

        HomeFragment home = new HomeFragment();
        // commitNow runs the transaction at once, so the fragment's view exists before web() reads
        // it.
        m.getSupportFragmentManager().beginTransaction().add(R.id.fragment_content_main, home).commitNow();
        WebView w = web(home);
        assertEquals(Net.getTab1Url(), shadowOf(w).getLastLoadedUrl());
        home.getView().findViewById(R.id.search_btn).performClick();
        // The search button calls a page function through a javascript: url rather than opening a
        // screen.
        assertEquals("javascript:search();", shadowOf(w).getLastLoadedUrl());
        home.getView().findViewById(R.id.local_btn).performClick();
        assertEquals(Net.getVueHost() + "/store/listMap?pageType=home#notitle", childUrl(m));
        // fillContent loads the given url, and an empty string falls back to the tab-1 url.
        home.fillContent(Net.getVueHost() + "/goods/list");
        assertEquals(Net.getVueHost() + "/goods/list", shadowOf(w).getLastLoadedUrl());
        home.fillContent("");
        assertEquals(Net.getTab1Url(), shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void mineTabNeedsTokenThenLoadsPageByRole() throws Exception {
        MainUI m = Robolectric.buildActivity(MainUI.class).setup().get();
        // A token of one space counts as logged out: the roleType 40 in the info is ignored and
        // the login page starts instead.
        login(" ", "{\"roleType\":40}");
        click(m, R.id.tab4_panel);
        assertEquals(LoginV2UI.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertNull(frag(m, Tab4Fragment.class));
        String vip = Net.getTab4Url(), store = Net.getTabStoreUrl();
        // Expected pages by roleType: 21 and 30 give the store page, 20 the vip page, 40 the
        // partner page, and both an info without roleType and an empty info fall back to the vip
        // page.
        String[][] cases = {{"21", store}, {"20", vip}, {"30", store}, {"40", Net.getTabPartnerUrl()},
                {null, vip}, {"", vip}};
        for (String[] k : cases) {
            // null becomes "{}", an empty string stays empty, and any other value becomes a
            // roleType object; each click reloads the mine tab for the role just stored.
            login("t0k3n", k[0] == null ? "{}" : k[0].isEmpty() ? "" : "{\"roleType\":" + k[0] + "}");
            click(m, R.id.tab4_panel);
            assertEquals("role " + k[0], k[1], shadowOf(web(frag(m, Tab4Fragment.class))).getLastLoadedUrl());
        }
        assertTab(m, 4);
    }

    @Test
    public void noticeCycleWrapsToFirstStoreAfterLast() throws Exception {
        // The notice changes every three seconds through the stores in server order and wraps from
        // the last store back to the first.
        MainUI m = Robolectric.buildActivity(MainUI.class).setup().get();
        waitUntil(() -> "优选数码旗舰店".equals(text(m, R.id.notice_tv)));
        for (String name : new String[]{"鲜果生活馆", "简约家居馆", "潮流服饰店", "优选数码旗舰店", "鲜果生活馆"}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(name, text(m, R.id.notice_tv));
        }
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click lets handlers posted by the click run before the caller asserts.
        idle();
    }

    private static String text(Object root, int id) {
        // root must be an Activity or a View, and the found view must be a TextView, or a
        // ClassCastException ends the test.
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void assertTab(MainUI m, int sel) {
        int[] tv = {R.id.tab1_tv, R.id.tab2_tv, R.id.tab3_tv, R.id.tab4_tv};
        int[] img = {R.id.tab1_img, R.id.tab2_img, R.id.tab3_img, R.id.tab4_img};
        int[] on = {R.drawable.icon_tab1_nor, R.drawable.icon_tab2_nor, R.drawable.icon_tab3_nor, R.drawable.icon_tab4_nor};
        int[] off = {R.drawable.icon_tab1_sel, R.drawable.icon_tab2_sel, R.drawable.icon_tab3_sel, R.drawable.icon_tab4_sel};
        // The tab whose 1-based position equals sel must show the active color and its entry in
        // on; every other tab must show the normal color and its entry in off, compared by the
        // drawable's resource id.
        for (int i = 0; i < 4; i++) {
            boolean active = i + 1 == sel;
            int color = m.getResources().getColor(active ? R.color.tab_menu_active : R.color.tab_menu_normal);
            assertEquals("tab" + (i + 1), color, ((TextView) m.findViewById(tv[i])).getCurrentTextColor());
            assertEquals("tab" + (i + 1), active ? on[i] : off[i],
                    shadowOf(((ImageView) m.findViewById(img[i])).getDrawable()).getCreatedFromResId());
        }
    }

    private static <T extends Fragment> T frag(MainUI m, Class<T> cls) {
        // Returns the first added fragment of the requested type, or null when none is in the
        // manager.
        for (Fragment f : m.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    private static WebView web(Fragment f) {
        // The fragment must already have a view, since the web view is looked up under its root.
        return f.getView().findViewById(R.id.ws_webview);
    }

    private static String childUrl(Activity a) {
        // Takes one intent off the queue and fails unless it targets ChildUI; if nothing was
        // started, i is null and a NullPointerException ends the test.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ChildUI.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("url");
    }

    private String loginByServer(String phone) {
        // Runs the real SMS flow: request a code, read it back with server.lastCode and check it
        // in. The returned token and identity are stored through login, so the app sees a
        // logged-in user.
        HttpUtils.sendReqJson(Net.getApiHost() + "/api/custom/access/sendLoginSmsCode", new String[]{"mobileNo"}, phone);
        JSONObject data = HttpUtils.sendReqJson(Net.getApiHost() + "/api/login/loginCheck",
                new String[]{"mobileNo", "verCode"}, phone, server.lastCode(phone)).getJSONObject("data");
        assertNotNull(data);
        login(data.getString("loginToken"), data.getJSONObject("identityInfo").toJSONString());
        return data.getString("loginToken");
    }

    /** Restarts the server on a copy of its data whose page models get one more (unknown) entry. */
    private void serveWithExtraModel(String model) throws Exception {
        // Plain files are copied into a fresh directory under target, while subdirectories are
        // only linked, so just pagemodels.json is rewritten.
        Path src = Paths.get("stubs/mallserver-data").toAbsolutePath(), dir = Files.createTempDirectory(Paths.get("target"), "mall-data");
        try (Stream<Path> files = Files.list(src)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (Files.isDirectory(f)) {
                    Files.createSymbolicLink(dir.resolve(f.getFileName()), f);
                } else {
                    Files.copy(f, dir.resolve(f.getFileName()));
                }
            }
        }
        JSONArray models = JSON.parseArray(new String(Files.readAllBytes(src.resolve("pagemodels.json")), StandardCharsets.UTF_8));
        // Index 1 puts the extra model second, between known ones, so skipping it must not shift
        // the later components.
        models.add(1, JSON.parseObject(model));
        Files.write(dir.resolve("pagemodels.json"), models.toJSONString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        // The data property is set only around this one start and then cleared, and mall.host
        // points the app at the new server through the port read back with getPort.
        System.setProperty("mallserver.data", dir.toString());
        server = MallServer.start(0);
        System.clearProperty("mallserver.data");
        System.setProperty("mall.host", "http://127.0.0.1:" + server.getPort());
    }
}
