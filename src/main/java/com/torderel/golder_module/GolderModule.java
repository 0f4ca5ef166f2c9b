/*
 * Exposes the recorder to uni-app JavaScript: init, start, pause and stop forward to RecorderUtil,
 * and state returns AudioUtil's record state (0 idle, 1 recording, 2 paused). stop and state are
 * marked uiThread = false and return their values to the caller.
 */
package com.torderel.golder_module;

import android.app.Activity;

import com.torderel.golder_module.record.AudioUtil;
import com.torderel.golder_module.utils.RecorderUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class GolderModule extends UniModule {
    @UniJSMethod (uiThread = true)
    public void init(String fileName,UniJSCallback callback){
        // The host context is cast to Activity, so a context that is not an Activity throws
        // ClassCastException; the same context is also passed uncast.
        RecorderUtil.init(fileName,(Activity) mWXSDKInstance.getContext(),mWXSDKInstance.getContext(),callback);
    }
    @UniJSMethod (uiThread = true)
    public void start(){
        RecorderUtil.start();
    }
    @UniJSMethod (uiThread = true)
    public void pause(){
        RecorderUtil.pause();
    }
    @UniJSMethod (uiThread = false)
    public String stop(){
        return RecorderUtil.stop();
    }

    @UniJSMethod (uiThread = false)
    public  int state(){
        return AudioUtil.getRecordState();
    }
}
