/*
 * Contract for showing and hiding a web page's full-screen video view and reporting whether it is
 * shown.
 */
package com.belritra.u2b;

import android.view.View;
import android.webkit.WebChromeClient;

public interface IVideo {
    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();

    /**
     *获取video全屏状态
     *
     * @return video全屏状态。
     */
    boolean isVideoState();
}
