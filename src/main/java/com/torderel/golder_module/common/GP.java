/*
 * When the uni-app host creates the application, registers GolderModule with the Weex engine under
 * the name "GolderModule" so JavaScript can load it; an exception is only printed. Sub-process
 * creation does nothing.
 */
package com.torderel.golder_module.common;

import android.app.Application;

import com.torderel.golder_module.GolderModule;
import com.taobao.weex.WXSDKEngine;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class GP implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        try {
            WXSDKEngine.registerModule("GolderModule", GolderModule.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}
