/*
 * At construction, it collects every public static method of the bridge class whose first
 * parameter is WebView, grouped by name, and bakes their names into one script. onProgressChanged
 * re-arms injection at low progress, runs the script past 25% and again at 100%, then forwards
 * progress to the hosting screen or the fragment's bar. onJsPrompt takes over only those prompt
 * messages that parse as a JSON object with a method field. call then picks an overload by
 * matching the sent types, converts the arguments, invokes the method and always answers with a
 * JSON envelope.
 */
package com.telravel.mall.ui.web;

import android.content.Context;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.telravel.mall.ui.ChildUI;
import com.telravel.mall.ui.LoginUI;
import com.telravel.mall.ui.base.BaseWebFragment;
import com.telravel.mall.util.TLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Injects window.NAME into the page, with one function per public static method of the bridge
 * class (whose first parameter is the WebView). A call reaches Java through prompt():
 *   page sends:  {"method":"toast","types":["string","number"],"args":["hi",3]}
 *                types: string, number, boolean, object, function (arg is a callback id), null
 *   Java answers: {"code":200,"result":value} or {"code":500,"result":"error text"}
 */
public class InjectedChromeClient extends MyWebChromeClient {
    private final String injectedName;
    /**
     * A TreeMap, so the page functions are generated in sorted name order. Each list holds a
     * name's overloads in getMethods order, and the first match wins.
     */
    private final Map<String, List<Method>> methods = new TreeMap<String, List<Method>>();
    private final String script;
    /**
     * Tracks whether the script has run for the current page load.
     */
    private boolean injected;
    /**
     * Optional. Used only when the view's context is neither ChildUI nor LoginUI.
     */
    private BaseWebFragment fragmentUi;

    public InjectedChromeClient(String injectedName, Class<?> injectedCls) {
        this.injectedName = injectedName;
        for (Method m : injectedCls.getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            // Instance methods, and methods whose first parameter is not WebView, are skipped.
            // Inherited public static methods pass this check too.
            if (Modifier.isStatic(m.getModifiers()) && p.length > 0 && p[0] == WebView.class) {
                if (!methods.containsKey(m.getName())) {
                    methods.put(m.getName(), new ArrayList<Method>());
                }
                methods.get(m.getName()).add(m);
            }
        }
        // Built once, so methods are fixed for the life of this client.
        script = buildScript();
    }

    public void setFragmentUi(BaseWebFragment fragmentUi) {
        this.fragmentUi = fragmentUi;
    }

    private String buildScript() {
        StringBuilder sb = new StringBuilder();
        // The early return makes repeated injection a no-op, keeping stored callbacks. Example:
        // o.toast('hi',3) sends types string,number; a function argument is stored under cb1 and
        // sent as that id; undefined becomes null; arrays and objects become object. A non-200
        // answer logs to the console and returns undefined. Callbacks are never removed, so one id
        // can fire many times.
        sb.append("(function(){var n='").append(injectedName).append("';")
                .append("if(window[n]&&window[n].__cbs)return;")
                .append("var o={__cbs:{},__seq:0};")
                .append("o.__call=function(m,a){var t=[],v=[];")
                .append("for(var i=0;i<a.length;i++){var x=a[i],y=typeof x;")
                .append("if(x===null||y=='undefined'){y='null';x=null;}")
                .append("else if(y=='function'){var id='cb'+(++o.__seq);o.__cbs[id]=x;x=id;}")
                .append("else if(y!='string'&&y!='number'&&y!='boolean'){y='object';}")
                .append("t.push(y);v.push(x);}")
                .append("var r=JSON.parse(prompt(JSON.stringify({method:m,types:t,args:v}))||'null');")
                .append("if(!r||r.code!=200){console.error(n+'.'+m+': '+(r?r.result:'no answer'));return;}")
                .append("return r.result;};")
                .append("o.__callback=function(id,args){var f=o.__cbs[id];if(f){f.apply(null,args);}};");
        // Each name gets a wrapper that passes its arguments to __call, so overloads share one
        // page function.
        for (String name : methods.keySet()) {
            sb.append("o.").append(name).append("=function(){return o.__call('")
                    .append(name).append("',arguments);};");
        }
        sb.append("window[n]=o;})()");
        return sb.toString();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // A low value marks a new page load and re-arms injection. Example: 10 resets, 40 injects,
        // 70 skips, and 100 injects again.
        if (newProgress <= 25) {
            injected = false;
        } else if (!injected || newProgress >= 100) {
            // the script skips itself when window.NAME is already there
            view.loadUrl("javascript:" + script);
            // Set after the first run past 25%, so middle values do not re-inject. The 100% case
            // always runs again.
            injected = true;
            TLog.i("inject " + injectedName + " at " + newProgress);
        }

        // Screens are checked before the fragment, so a ChildUI or LoginUI context never touches
        // fragmentUi's bar.
        Context context = view.getContext();
        if (context instanceof ChildUI) {
            ((ChildUI) context).updateProcess(newProgress);
        } else if (context instanceof LoginUI) {
            ((LoginUI) context).updateProcess(newProgress);
        } else if (fragmentUi != null && fragmentUi.progressBar != null) {
            // The bar hides at 100 and reappears for any lower value.
            if (newProgress >= 100) {
                fragmentUi.progressBar.setVisibility(View.GONE);
            } else {
                fragmentUi.progressBar.setVisibility(View.VISIBLE);
                fragmentUi.progressBar.setProgress(newProgress);
            }
        }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        JSONObject call = null;
        // Messages not starting with { go to the default handling, so ordinary prompt() calls in
        // the page still work.
        if (message != null && message.startsWith("{")) {
            try {
                call = JSON.parseObject(message);
            } catch (Exception e) {
                call = null;
            }
        }
        if (call == null || call.getString("method") == null) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        // The answer becomes prompt's return value in the page. Returning true tells the WebView
        // the prompt was handled.
        result.confirm(call(view, call));
        return true;
    }

    /** Runs one call and gives the JSON answer. */
    private String call(WebView view, JSONObject call) {
        String name = call.getString("method");
        JSONArray types = call.getJSONArray("types");
        JSONArray args = call.getJSONArray("args");
        // Missing arrays count as empty, which matches only methods whose sole parameter is the
        // WebView.
        if (types == null) {
            types = new JSONArray();
        }
        if (args == null) {
            args = new JSONArray();
        }
        Method method = findMethod(name, types);
        // A count mismatch is refused even when a method was found, because arguments are read by
        // the index of types.
        if (method == null || types.size() != args.size()) {
            return answer(500, "method not found: " + name + "(" + join(types) + ")");
        }
        try {
            Class<?>[] p = method.getParameterTypes();
            Object[] values = new Object[p.length];
            // The WebView is always passed first, which is why arguments fill from index 1.
            values[0] = view;
            for (int i = 0; i < types.size(); i++) {
                String type = types.getString(i);
                Object arg = args.get(i);
                if ("function".equals(type)) {
                    // The page-side id is wrapped with the view and the injected name, so Java can
                    // later refer to that stored function.
                    values[i + 1] = new JsCallback(view, injectedName, String.valueOf(arg));
                } else if ("null".equals(type) || arg == null) {
                    // A null argument into a primitive parameter makes invoke throw, which becomes
                    // a 500 answer.
                    values[i + 1] = null;
                } else {
                    // Converts the JSON value to the parameter type. Example: 3 arrives as an
                    // Integer and becomes a long for a long parameter.
                    values[i + 1] = TypeUtils.castToJavaBean(arg, p[i + 1]);
                }
            }
            // The receiver is null because every registered method is static. A void method
            // answers with a null result.
            return answer(200, method.invoke(null, values));
        } catch (InvocationTargetException e) {
            TLog.i("call " + name + " failed: " + e.getCause());
            return answer(500, "call failed: " + name + ": " + e.getCause());
        } catch (Exception e) {
            TLog.i("call " + name + " failed: " + e);
            return answer(500, "call failed: " + name + ": " + e);
        }
    }

    private Method findMethod(String name, JSONArray types) {
        List<Method> list = methods.get(name);
        if (list == null) {
            return null;
        }
        for (Method m : list) {
            Class<?>[] p = m.getParameterTypes();
            // The arity must be the sent type count plus one, for the leading WebView.
            if (p.length != types.size() + 1) {
                continue;
            }
            boolean ok = true;
            // Stops at the first mismatch. The first fully matching overload in list order is
            // used.
            for (int i = 0; i < types.size() && ok; i++) {
                ok = matches(types.getString(i), p[i + 1]);
            }
            if (ok) {
                return m;
            }
        }
        return null;
    }

    private static boolean matches(String type, Class<?> p) {
        if ("string".equals(type)) {
            // Accepts String and its supertypes, such as CharSequence or Object.
            return p.isAssignableFrom(String.class);
        } else if ("number".equals(type)) {
            // Only these numeric types match. short, byte and BigDecimal parameters never receive
            // a number.
            return p == int.class || p == long.class || p == double.class || p == float.class
                    || p == Integer.class || p == Long.class || p == Double.class || p == Float.class
                    || p == Number.class || p == Object.class;
        } else if ("boolean".equals(type)) {
            // Accepts boolean, Boolean and Boolean's supertypes.
            return p == boolean.class || p.isAssignableFrom(Boolean.class);
        } else if ("object".equals(type)) {
            // Accepts JSONObject and its supertypes, such as Map or Object.
            return p.isAssignableFrom(JSONObject.class);
        } else if ("function".equals(type)) {
            return p.isAssignableFrom(JsCallback.class);
        } else if ("null".equals(type)) {
            // A null matches any reference parameter but no primitive one.
            return !p.isPrimitive();
        }
        // Unknown type names match nothing, so such calls answer 500.
        return false;
    }

    private static String answer(int code, Object value) {
        // Example: answer(200, 5) gives {"code":200,"result":5}. A string result is quoted, and
        // null becomes null.
        return "{\"code\":" + code + ",\"result\":" + JSON.toJSONString(value) + "}";
    }

    private static String join(JSONArray types) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < types.size(); i++) {
            // Example: ["string","number"] joins to string,number, used in the not-found message.
            sb.append(i == 0 ? "" : ",").append(types.getString(i));
        }
        return sb.toString();
    }
}
