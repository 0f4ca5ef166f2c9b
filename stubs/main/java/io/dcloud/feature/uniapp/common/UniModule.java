/*
 * Stand-in for the uni-app / weex runtime (the host app that loads this plug-in), which no registry
 * serves. Only the members the plug-ins call.
 */
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.common.WXModule;

/** Base of a uni JS module. */
public class UniModule extends WXModule {
}
