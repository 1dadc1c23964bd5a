/*
 * Wraps one loaded ad object as a native ad for the mediation framework. Getters read text and
 * image URLs straight from the object and return an empty string when it is absent. prepare
 * registers the network's dislike, exposure and click callbacks and turns them into the
 * framework's notify calls, so impressions and clicks are reported only after prepare runs. In
 * draw-feed mode the object is bound to an internal FrameLayout that getAdMediaView then returns;
 * otherwise it binds to the host's view and click list.
 */
package com.telrono.advlib.topon;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.telrono.advlib.core.IMultiAdObject;

import java.util.List;

public class QMNativeExpressAd extends CustomNativeAd {

    /**
     * The application context is kept rather than the caller's, so the ad does not hold on to an
     * Activity; getAdMediaView uses it to build the video view.
     */
    private Context mContext;
    private IMultiAdObject mAdModel;
    private ATCustomLoadListener mLoadListener;
    /**
     * Created once per ad; draw-feed binding renders into it and getAdMediaView returns it, so
     * both see the same instance.
     */
    private FrameLayout mFrameLayout;
    private boolean isDrawFeed;

    public QMNativeExpressAd(Context context, IMultiAdObject adModel, boolean isDrawFeed, ATCustomLoadListener loadListener) {
        this.mContext = context.getApplicationContext();
        this.mAdModel = adModel;
        this.mLoadListener = loadListener;
        this.isDrawFeed = isDrawFeed;
        this.mFrameLayout = new FrameLayout(context.getApplicationContext());
    }

    @Override
    public String getTitle() {
        if (mAdModel != null) {
            return mAdModel.getTitle();
        }
        return "";
    }

    @Override
    public String getDescriptionText() {
        if (mAdModel != null) {
            return mAdModel.getDesc();
        }
        return "";
    }

    @Override
    public String getMainImageUrl() {
        // Only the first image URL is used; a null or empty list gives an empty string.
        if (mAdModel != null && mAdModel.getImageUrls() != null && mAdModel.getImageUrls().size() > 0) {
            return mAdModel.getImageUrls().get(0);
        }
        return "";
    }

    @Override
    public String getIconImageUrl() {
        if (mAdModel != null) {
            return mAdModel.getAppLogoUrl();
        }
        return "";
    }

    /**
     * With no ad object it reports a load error instead of binding. Draw-feed ads render into
     * mFrameLayout and ignore the given view; other ads bind events to the view only if it is a
     * ViewGroup, otherwise nothing is bound.
     */
    public void prepare(final View view, List<View> clickViewList, ATNativePrepareInfo prepareInfo) {
        if (mAdModel == null) {
            mLoadListener.onAdLoadError("", "adModel is null");
            return;
        }
        mAdModel.setADStateListener(new IMultiAdObject.ADStateListener() {
            @Override
            public void onAdEvent(int type, @NonNull Bundle bundle) {
                // 2: dislike clicked
                if (type == 2) {
                    notifyAdDislikeClick();
                }
            }
        });
        IMultiAdObject.ADEventListener adEventListener = new IMultiAdObject.ADEventListener() {
            @Override
            public void onADExposed() {
                // 广告曝光回调
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reached through view.post, so the impression is reported on the thread
                        // that owns the view's message queue rather than on the network's callback
                        // thread.
                        notifyAdImpression();
                    }
                });
            }

            @Override
            public void onAdClick() {
                // 广告点击回调
                notifyAdClicked();
            }

            @Override
            public void onAdFailed(String error) {
            }
        };
        if (isDrawFeed) {
            mAdModel.bindView(mFrameLayout, adEventListener);
        } else {
            if (view instanceof ViewGroup) {
                mAdModel.bindEvent((ViewGroup) view, clickViewList, adEventListener);
            }
        }
    }

    @Override
    public void prepare(View view, ATNativePrepareInfo prepareInfo) {
        prepare(view, prepareInfo.getClickViewList(), prepareInfo);
    }

    @Override
    public void prepare(View view, FrameLayout.LayoutParams layoutParams) {
        // This overload has no click list or prepare info, so both reach the main prepare as null.
        prepare(view, null, null);
    }

    @Override
    public View getAdMediaView(Object... objects) {
        // Any exception while reading the material type or building the video view is swallowed
        // and null is returned, as it is for ads that are neither draw-feed nor video.
        try {
            if (mAdModel == null) {
                return null;
            }
            if (isDrawFeed) {
                return mFrameLayout;
            } else if (mAdModel.getMaterialType() == 4 || mAdModel.getMaterialType() == 9) {
                // video material types
                return mAdModel.getVideoView(mContext);
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public boolean isNativeExpress() {
        // Only draw-feed ads are reported as express, matching the frame-rendered path in prepare
        // and getAdMediaView.
        return isDrawFeed;
    }

    @Override
    public int getNativeAdInteractionType() {
        if (mAdModel != null) {
            return mAdModel.getInteractionType();
        }
        return 0;
    }

    @Override
    public String getAdFrom() {
        return "趣盟";
    }
}
