/*
 * Holds the module's shared static state: the JS callback, one Gson instance, a recorder-state
 * flag, the current take's base file name, and the host activity and context. sendData drops
 * messages while no callback is stored, and msg shows nothing while no context is stored, so the
 * setters must run before either has an effect.
 */
package com.torderel.golder_module.common;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class C {
    private static UniJSCallback callback;
    private static Gson gson = new Gson();
    /**
     * pauseRecording sets this to 1; while it is 1, each new segment file gets its index appended
     * to the base name.
     */
    private static int recorderState;
    /**
     * Base name of the current take; startRecording sets it to a timestamp, and segment and merged
     * output names are built from it.
     */
    private static String currFileName;
    private static Activity activity;
    private static Context context;

    public static void callback(UniJSCallback callback_){
        callback = callback_;
    }

    public static  UniJSCallback callback(){
        return callback;
    }

    public static Gson gson(){
        return gson;
    }

    public static int getRecorderState() {
        return recorderState;
    }

    public static void setRecorderState(int recorderState_) {
        recorderState = recorderState_;
    }

    public static void setCurrFileName(String currFileName_) {
        currFileName = currFileName_;
    }

    public static  String getCurrFileName() {
        return currFileName;
    }

    public static void activity(Activity activity_){
        activity = activity_;
    }
    public static Activity activity(){
        return  activity;
    }
    public static void context(Context context_){
        context = context_;
    }
    public static Context context(){
        return  context;
    }


    //向uniapp发送数据
    public static void sendData(int code,Object data){
        M m = new M();
        m.setType(code);
        m.setData(data);
        //特别注意如果用callback.invoke相当于回调一次，就会被销毁，如果需要多次回调只能使用_keepAlive参数为true的方法，设置后js端可以多次接收数据
        if (C.callback != null) {
            C.callback.invokeAndKeepAlive(C.gson.toJson(m));
        }
    }
    //吐司
    public static void msg(String msg){
        if (C.context != null){
            Toast.makeText(C.context,msg, Toast.LENGTH_SHORT).show();
        }
    }
}
