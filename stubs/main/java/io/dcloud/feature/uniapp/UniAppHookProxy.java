/*
 * Stand-in for the uni-app / weex runtime (the host app that loads this plug-in), which no registry
 * serves. Only the members the plug-ins call.
 */
package io.dcloud.feature.uniapp;

import android.app.Application;

/** A plug-in's start hook, named as hooksClass in dcloud_uniplugins.json. */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
