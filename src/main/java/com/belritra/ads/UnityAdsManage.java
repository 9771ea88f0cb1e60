/*
 * Keeps one lazily created shared instance that starts the Unity Ads SDK for an activity, shows
 * the "rewardedVideo" placement and passes finished shows to one registered listener. initUnityAds
 * must run before displayRewardedVideoAd, since showing uses the stored activity.
 */
package com.belritra.ads;

import android.app.Activity;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityAdsManage {

    private static UnityAdsManage UnityAdsIns;
    private Activity mActy = null;
    private onUnityAdsListener listener;

    private String rewardedVideo="rewardedVideo";
    public static  UnityAdsManage Instance(){

        // The instance is created on the first call, without synchronization.
        if(UnityAdsIns == null){
            UnityAdsIns = new UnityAdsManage();
        }
        return UnityAdsIns;
    }

    public void initUnityAds(Activity acty){
        mActy = acty;
        UnityAds.initialize(mActy, "YOUR_UNITY_GAME_ID", new UnityAdsListener(),false);
    }

    public void setListener(onUnityAdsListener listener) {
        this.listener = listener;
    }

    public void displayRewardedVideoAd() {
        UnityAds.show(mActy,rewardedVideo);
    }

    public interface onUnityAdsListener {
        public void onUnityAdsShowCompleted();
    }
    private class UnityAdsListener implements IUnityAdsListener{

        @Override
        public void onUnityAdsReady(String placementId) {

        }

        @Override
        public void onUnityAdsStart(String placementId) {

        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
            // Any result other than ERROR counts as completed, so a skipped ad also triggers the
            // callback.
            if(result != UnityAds.FinishState.ERROR){
                if(listener!= null)
                    listener.onUnityAdsShowCompleted();
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {

        }
    }

}
