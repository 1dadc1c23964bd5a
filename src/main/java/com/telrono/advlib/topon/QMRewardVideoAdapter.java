/*
 * Connects the ad network's rewarded video ads to the mediation framework's custom reward-video
 * adapter. Loading reads slot_id, copies the extras into a Bundle, waits for QMInitManager's init
 * callback and then requests ad type 4. A bidding run stores the loaded object under a payload
 * key, and a later load with that payload takes it from the cache instead of requesting again. The
 * loaded object is kept in mAdModel, which isAdReady checks and show plays, mapping the network's
 * playback callbacks onto mImpressionListener.
 */
package com.telrono.advlib.topon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;
import com.telrono.advlib.api.AiClkAdManager;
import com.telrono.advlib.core.AdRequestParam;
import com.telrono.advlib.core.IMultiAdObject;
import com.telrono.advlib.core.IMultiAdRequest;

import java.io.Serializable;
import java.util.Map;

public class QMRewardVideoAdapter extends CustomRewardVideoAdapter {

    String slotId = "";
    /**
     * Readiness depends only on this field: it is set on a successful load or a cache hit and
     * cleared by destory.
     */
    private IMultiAdObject mAdModel;

    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serviceExtras, Map<String, Object> localExtras, ATBiddingListener biddingListener) {
        // A missing slot_id key reads as null and fails the empty check the same way an empty
        // string does.
        slotId = (String) serviceExtras.get("slot_id");
        if (TextUtils.isEmpty(slotId)) {
            String errorMsg = "slot_id is empty!";
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", errorMsg);
            }
            if (biddingListener != null) {
                biddingListener.onC2SBidResult(ATBiddingResult.fail(errorMsg));
            }
        } else {
            final Bundle finalBundle = new Bundle();
            // A value that isn't Serializable throws on the cast and the catch ends the copy
            // there; the bundle keeps the keys copied before it and loading continues.
            try {
                for (String key : serviceExtras.keySet()) {
                    finalBundle.putSerializable(key, (Serializable) serviceExtras.get(key));
                }
            } catch (Throwable e) {}
            QMInitManager.getInstance().initSDK(context, null, new QMInitManager.InitCallback() {
                @Override
                public void onFinish() {
                    startLoad(finalBundle, biddingListener);
                }
            });
        }
        // True is returned even when the slot id is empty; that failure reaches callers only
        // through the listeners.
        return true;
    }

    @Override
    public boolean isAdReady() {
        return mAdModel != null;
    }

    @Override
    public void show(Activity activity) {
        // Playing needs both an Activity and a loaded object; if either is missing the call does
        // nothing and no listener is told.
        if (activity != null && mAdModel != null) {
            mAdModel.showRewardVideo(activity, new AdRequestParam.ADRewardVideoListener() {
                @Override
                public void onAdShow(Bundle bundle) {
                    if (mImpressionListener != null) {
                        mImpressionListener.onRewardedVideoAdPlayStart();
                    }
                }

                @Override
                public void onReward(Bundle bundle) {
                    if (mImpressionListener != null) {
                        mImpressionListener.onReward();
                    }
                }

                // Skips are not forwarded to the framework.
                @Override
                public void onSkippedVideo(Bundle bundle) {}

                @Override
                public void onAdClick(Bundle bundle) {
                    if (mImpressionListener != null) {
                        mImpressionListener.onRewardedVideoAdPlayClicked();
                    }
                }

                @Override
                public void onAdClose(Bundle bundle) {
                    if (mImpressionListener != null) {
                        mImpressionListener.onRewardedVideoAdClosed();
                    }
                }

                @Override
                public void onVideoComplete(Bundle bundle) {
                    if (mImpressionListener != null) {
                        mImpressionListener.onRewardedVideoAdPlayEnd();
                    }
                }

                @Override
                public void onVideoError(Bundle bundle) {
                    if (mImpressionListener != null) {
                        // The network's error bundle is not read; the framework always gets an
                        // empty code and this fixed message.
                        mImpressionListener.onRewardedVideoAdPlayFailed("", "Callback VideoError");
                    }
                }
            });
        }
    }

    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        slotId = (String) serverExtra.get("slot_id");
        if (TextUtils.isEmpty(slotId)) {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", "slot_id is empty!");
            }
            return;
        }

        // 如果是 bidding 广告，已经有缓存数据
        if (serverExtra.containsKey("payload")) {
            // A payload means the ad was already loaded during bidding, so it is taken from the
            // QMInitManager cache under that key and no new request is made; an empty payload
            // returns without telling any listener.
            String payload = (String) serverExtra.get("payload");
            if (!TextUtils.isEmpty(payload)) {
                Object model = QMInitManager.getInstance().popBidAdObject(payload);
                if (model instanceof IMultiAdObject) {
                    // If an object is already held, the cached one is not stored, yet the listener
                    // is still told the cache loaded.
                    if (mAdModel == null) {
                        mAdModel = (IMultiAdObject) model;
                    }
                    if (mLoadListener != null) {
                        mLoadListener.onAdCacheLoaded();
                    }
                } else {
                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadError("", "Inmobi: Bidding Cache is empty.");
                    }
                }
            }
            return;
        }

        final Bundle finalBundle = new Bundle();
        try {
            for (String key : serverExtra.keySet()) {
                finalBundle.putSerializable(key, (Serializable) serverExtra.get(key));
            }
        } catch (Throwable e) {
        }
        QMInitManager.getInstance().initSDK(context, null, new QMInitManager.InitCallback() {
            @Override
            public void onFinish() {
                // A non-bidding load passes a null bidding listener, so startLoad reports only to
                // mLoadListener.
                startLoad(finalBundle, null);
            }
        });
    }

    /**
     * Same flow as the native adapter's startLoad but with ad type 4 and no wrapper object:
     * success stores the ad for show and signals onAdCacheLoaded.
     */
    private void startLoad(Bundle extraBundle,
                           final ATBiddingListener biddingListener) {
        AdRequestParam adRequestParam = new AdRequestParam.Builder()
                .adslotID(slotId)
                .adType(4)
                .extraBundle(extraBundle)
                .adLoadListener(new AdRequestParam.ADLoadListener() {
                    @Override
                    public void onADLoaded(IMultiAdObject adModel) {
                        QMRewardVideoAdapter.this.mAdModel = adModel;

                        if (mLoadListener != null) {
                            mLoadListener.onAdCacheLoaded();
                        }

                        // bidding ad
                        if (biddingListener != null) {
                            // The payload key is the title plus the current millisecond clock
                            // value; it goes back with the bid so the later load can find this
                            // object in the cache.
                            String payload = adModel.getTitle() + System.currentTimeMillis();
                            QMInitManager.getInstance().putBidAdObject(payload, adModel);
                            // The bid price is the ECPM divided by 100.0 in the RMB currency
                            // constant; for example an ECPM of 250 becomes 2.5, and 0 stays 0.
                            biddingListener.onC2SBidResult(ATBiddingResult.success(adModel.getECPM() == 0 ? 0 : adModel.getECPM() / 100.0, payload, null, ATAdConst.CURRENCY.RMB));
                        }
                    }

                    @Override
                    public void onAdFailed(String error) {
                        if (mLoadListener != null) {
                            mLoadListener.onAdLoadError("", error);
                        }
                        if (biddingListener != null) {
                            biddingListener.onC2SBidResult(ATBiddingResult.fail(error));
                        }
                    }
                })
                .build();

        IMultiAdRequest request = AiClkAdManager.getInstance().createAdRequest();
        // Without a request object the same failure goes to both listeners.
        if (request != null) {
            request.invokeADV(adRequestParam);
        } else {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", "IMultiAdRequest is null!");
            }
            if (biddingListener != null) {
                biddingListener.onC2SBidResult(ATBiddingResult.fail("IMultiAdRequest is null!"));
            }
        }
    }

    @Override
    public void destory() {
        // Clearing the reference makes isAdReady return false and show do nothing afterwards.
        mAdModel = null;
    }

    @Override
    public String getNetworkPlacementId() {
        return slotId;
    }

    @Override
    public String getNetworkSDKVersion() {
        return QMInitManager.getInstance().getNetworkVersion();
    }

    @Override
    public String getNetworkName() {
        return QMInitManager.getInstance().getNetworkName();
    }
}
