/*
 * A single-method interface that returns a boolean decision.
 */
package com.belritra.u2b;

public interface EventInterceptor {
    /**
     * 是否拦截Touch事件
     */
    boolean event();
}
