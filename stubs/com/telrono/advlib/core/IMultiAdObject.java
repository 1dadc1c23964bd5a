// Stand-in for the ad network's SDK (com.telrono.advlib.api, .core), which the adapters load and
// show ads through: only the members that they call. Its ads come from stubs/qm-ads.properties.
package com.telrono.advlib.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public interface IMultiAdObject {

    String getTitle();

    String getDesc();

    int getECPM();

    List<String> getImageUrls();

    String getAppLogoUrl();

    int getMaterialType();

    int getInteractionType();

    View getVideoView(Context context);

    void setADStateListener(ADStateListener listener);

    void bindView(ViewGroup group, ADEventListener listener);

    void bindEvent(ViewGroup group, List<View> clickViews, ADEventListener listener);

    void showSplashView(ViewGroup container, SplashEventListener listener);

    void showInteractionAd(Activity activity, AdRequestParam.ADInteractionListener listener);

    void showRewardVideo(Activity activity, AdRequestParam.ADRewardVideoListener listener);

    interface ADStateListener {

        void onAdEvent(int type, Bundle extraData);
    }

    interface ADEventListener {

        void onADExposed();

        void onAdClick();

        void onAdFailed(String msg);
    }

    interface SplashEventListener {

        void onObShow();

        void onObClicked();

        void onObSkip();

        void onObTimeOver();
    }
}
