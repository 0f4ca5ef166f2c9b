/*
 * Stand-in for the uni-app / weex runtime (the host app that loads this plug-in), which no registry
 * serves. Only the members the plug-ins call.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a module method that JS may call. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Nothing in these stubs reads this flag, whereas weex runs a method with uiThread true on the
     * main thread.
     */
    boolean uiThread() default true;
}
