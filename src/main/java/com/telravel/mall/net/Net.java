/*
 * Builds every server and page URL from one host, read from the mall.host system property on each
 * call, so a change to the property takes effect at once. Page URLs are the host, then "/#", then
 * a route, then the VERSION query. The predicates classify URLs: isHostUrl checks for exactly this
 * host, isNoTitleUrl looks for a marker, and isNoJumpUrl matches prefixes from a JSON whitelist
 * kept in preferences.
 */
package com.telravel.mall.net;

import com.alibaba.fastjson.JSON;
import com.telravel.mall.util.SharedPreferencesUtil;
import com.telravel.mall.util.StringUtils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 服务器地址. 主机由系统属性 mall.host 指定, 默认本机的服务器
 */
public class Net {
    /**
     * Appended after the route, so the query sits inside the hash fragment and is read by the page
     * router, not the server.
     */
    static final String VERSION = "?v=20181228";

    public static String getHost() {
        return System.getProperty("mall.host", "http://127.0.0.1:8080");
    }

    public static String getApiHost() {
        return getHost();
    }

    /** H5路由 */
    public static String getVueHost() {
        return getHost() + "/#";
    }

    public static String getCdnHost() {
        return getHost() + "/cdn/";
    }

    public static String getLoginUrl() {
        // Example: host H gives H/#/login followed by VERSION. The tab and page getters below
        // follow the same pattern.
        return getVueHost() + "/login" + VERSION;
    }

    public static String getTab1Url() {
        return getVueHost() + "/home" + VERSION;
    }

    public static String getTab2Url() {
        return getVueHost() + "/store/home" + VERSION;
    }

    public static String getTab3Url() {
        return getVueHost() + "/article/index" + VERSION;
    }

    public static String getTab4Url() {
        return getVueHost() + "/user" + VERSION;
    }

    public static String getTabStoreUrl() {
        return getVueHost() + "/store/user" + VERSION;
    }

    public static String getTabPartnerUrl() {
        return getVueHost() + "/partner/user" + VERSION;
    }

    public static String getProtocolUrl() {
        return getVueHost() + "/protocol" + VERSION;
    }

    /** 本应用主机上的网址 (主机之后为路径, 参数, 锚点或结束) */
    public static boolean isHostUrl(String url) {
        // Pattern.quote treats the host literally, dots included. Example with host H: H, H/a,
        // H?x=1 and H#y all match, but a URL where H is followed by more host or port characters
        // does not.
        return url != null && url.matches(Pattern.quote(getHost()) + "([/?#].*)?");
    }

    public static boolean isNoTitleUrl(String url) {
        // Matches the marker anywhere in the URL, not only in the fragment.
        return url != null && url.contains("#notitle");
    }

    /**
     * 白名单(WHITEURL_LIST_JSON, JSON数组)中的网页在当前页打开
     */
    public static boolean isNoJumpUrl(String url) {
        String json = SharedPreferencesUtil.getString("WHITEURL_LIST_JSON", "");
        // A null URL, or no saved whitelist, means no URL stays in place.
        if (url == null || StringUtils.isBlank(json)) {
            return false;
        }
        try {
            List<String> whiteList = JSON.parseArray(json, String.class);
            for (String white : whiteList) {
                // Entries are plain prefixes, and the first match wins. Blank entries are skipped.
                if (StringUtils.isNotBlank(white) && url.startsWith(white)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Malformed whitelist JSON is logged and treated as no match.
            e.printStackTrace();
        }
        return false;
    }
}
