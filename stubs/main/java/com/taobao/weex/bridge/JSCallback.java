/*
 * Stand-in for the uni-app / weex runtime (the host app that loads this plug-in), which no registry
 * serves. Only the members the plug-ins call.
 */
package com.taobao.weex.bridge;

/** A JS function handed to a module method. */
public interface JSCallback {
    /** Calls the JS function once; it is released afterwards. */
    void invoke(Object data);

    /** Calls the JS function and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
