/*
 * Stand-in for the uni-app / weex runtime (the host app that loads this plug-in), which no registry
 * serves. Only the members the plug-ins call, and the host's own part that starts them.
 */
package com.taobao.weex;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The host's module registry. */
public class WXSDKEngine {
    static final Map<String, Class<? extends WXModule>> modules = new HashMap<>();

    /**
     * Returns nothing here, whereas weex's registerModule returns a boolean and declares
     * WXException.
     */
    public static void registerModule(String name, Class<? extends WXModule> moduleClass) {
        modules.put(name, moduleClass);
    }

    /**
     * Starts the plug-ins as the host does when the app is created: reads the app's
     * assets/dcloud_uniplugins.json, calls each hooksClass's onCreate and registers each listed module.
     */
    @SuppressWarnings("unchecked")
    public static void initialize(Application application) throws Exception {
        JSONObject config;
        try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
            config = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object p : config.getJSONArray("nativePlugins")) {
            JSONObject plugin = (JSONObject) p;
            String hooksClass = plugin.getString("hooksClass");
            if (hooksClass != null) {
                ((UniAppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance())
                        .onCreate(application);
            }
            JSONArray listed = plugin.getJSONArray("plugins");
            for (int i = 0; listed != null && i < listed.size(); i++) {
                JSONObject m = listed.getJSONObject(i);
                if ("module".equals(m.getString("type"))) {
                    registerModule(m.getString("name"),
                            (Class<? extends WXModule>) Class.forName(m.getString("class")));
                }
            }
        }
    }
}
