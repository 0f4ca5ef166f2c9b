/*
 * Stand-in for the uni-app / weex runtime (the host app that loads this plug-in), which no registry
 * serves. Only the members the plug-ins call.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/** Base of a JS module. The host sets the page it belongs to before any call. */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
