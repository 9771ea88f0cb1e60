// Stand-in for com.unity3d.ads.UnityAds (Unity Ads SDK, remote ad service). No ad is fetched or
// played: show() reports the placement started and then finished COMPLETED to the listener given
// to initialize(), posted to the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds {

    public enum FinishState {
        ERROR, COMPLETED
    }

    /** The stand-in reports no errors; the type exists for IUnityAdsListener. */
    public enum UnityAdsError {
    }

    private static final String TAG = "UnityAds";
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static IUnityAdsListener sListener;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        Log.i(TAG, "initialize game " + gameId + ", test mode " + testMode);
        sListener = listener;
    }

    public static void show(Activity activity, final String placementId) {
        final IUnityAdsListener listener = sListener;
        if (listener == null) {
            Log.e(TAG, "show " + placementId + " before initialize");
            return;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "show " + placementId + " (no ad played)");
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
