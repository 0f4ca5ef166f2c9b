/*
 * Stand-in for the uni-app / weex runtime (the host app that loads this plug-in), which no registry
 * serves. Only the members the plug-ins call, and the host's own part that starts them.
 */
package com.taobao.weex;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/** One page. Its modules are made on first use, one instance per module name. */
public class WXSDKInstance {
    private final Context context;
    private final Map<String, WXModule> modules = new HashMap<>();

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Calls a JS-visible method of a registered module as JS would. Callbacks in args fill the
     * callback parameters in order, the other args the rest in order (a string given for a JSON
     * parameter is parsed); extra args are dropped and missing ones are null. Returns the method's
     * return value.
     */
    public Object callModule(String name, String methodName, Object... args) throws Exception {
        Class<? extends WXModule> moduleClass = WXSDKEngine.modules.get(name);
        if (moduleClass == null) {
            throw new IllegalArgumentException("no module registered as " + name);
        }
        WXModule module = modules.get(name);
        if (module == null) {
            module = moduleClass.getDeclaredConstructor().newInstance();
            module.mWXSDKInstance = this;
            modules.put(name, module);
        }
        for (Method m : moduleClass.getMethods()) {
            if (m.getName().equals(methodName)
                    && (m.isAnnotationPresent(UniJSMethod.class) || m.isAnnotationPresent(JSMethod.class))) {
                Deque<Object> callbacks = new ArrayDeque<>();
                Deque<Object> values = new ArrayDeque<>();
                for (Object a : args) {
                    (a instanceof JSCallback ? callbacks : values).add(a);
                }
                Class<?>[] types = m.getParameterTypes();
                Object[] params = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    Object v = JSCallback.class.isAssignableFrom(types[i]) ? callbacks.poll() : values.poll();
                    params[i] = v instanceof String && types[i] == JSONObject.class ? JSON.parseObject((String) v) : v;
                }
                // The method runs at once on the caller's thread whatever its uiThread flag says,
                // while weex runs a uiThread method on the main thread.
                return m.invoke(module, params);
            }
        }
        throw new NoSuchMethodException(name + "." + methodName + " is not a JS method");
    }
}
