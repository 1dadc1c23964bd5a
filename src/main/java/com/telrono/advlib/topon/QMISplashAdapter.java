/*
 * Splash adapter that requests a splash ad from AiClkAdManager for the mediation framework, either
 * as a plain load or as a client-side bid. Both paths copy the server extras into a Bundle sent
 * with the request, initialize through QMInitManager and request the ad in startLoad. A won bid is
 * parked in QMInitManager under a payload key and popped by the following loadCustomNetworkAd.
 * show draws the held ad into the caller's container and maps its click, show, skip and timeout
 * events onto the impression listener; skip and timeout both end as a dismiss.
 */
package com.telrono.advlib.topon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.splashad.unitgroup.api.CustomSplashAdapter;
import com.telrono.advlib.api.AiClkAdManager;
import com.telrono.advlib.core.AdRequestParam;
import com.telrono.advlib.core.IMultiAdObject;
import com.telrono.advlib.core.IMultiAdRequest;

import org.joor.Reflect;

import java.io.Serializable;
import java.util.Map;

public class QMISplashAdapter extends CustomSplashAdapter {

    /**
     * Set from "slot_id" on each bid or load call; empty until then and reported as the placement
     * id.
     */
    String slotId = "";
    /**
     * Non-null means isAdReady is true and show can draw; destory resets it.
     */
    private IMultiAdObject mAdModel;

    /**
     * Always returns true; the bid's result reaches the framework only through biddingListener. An
     * empty slot id fails both listeners without initializing the SDK.
     */
    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, final ATBiddingListener biddingListener) {
        slotId = (String) serverExtra.get("slot_id");
        if (TextUtils.isEmpty(slotId)) {
            String error = "slot_id is empty!";
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", error);
            }
            if (biddingListener != null) {
                biddingListener.onC2SBidResult(ATBiddingResult.fail(error));
            }
        } else {
            // Each extra is cast to Serializable. The first value that isn't one throws, the empty
            // catch swallows it and the remaining entries are left out, so the request goes ahead
            // with a partial bundle.
            final Bundle bundle = new Bundle();
            try {
                for (String key : serverExtra.keySet()) {
                    bundle.putSerializable(key, (Serializable) serverExtra.get(key));
                }
            } catch (Throwable th) {
            }
            QMInitManager.getInstance().initSDK(context, null, new QMInitManager.InitCallback() {
                @Override
                public void onFinish() {
                    startLoad(bundle, biddingListener);
                }
            });
        }
        return true;
    }

    @Override
    public void show(Activity activity, final ViewGroup viewGroup) {
        // Returns silently when there is no container or no ad, so a show before a load finishes,
        // or after destory, fires no callback.
        if (viewGroup == null || mAdModel == null) return;
        mAdModel.showSplashView(viewGroup, new IMultiAdObject.SplashEventListener() {
            @Override
            public void onObClicked() {
                if (mImpressionListener != null) {
                    mImpressionListener.onSplashAdClicked();
                }
            }

            @Override
            public void onObShow() {
                // The show callback is posted to the container's queue, so the listener runs on
                // the UI thread.
                viewGroup.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mImpressionListener != null) {
                            mImpressionListener.onSplashAdShow();
                        }
                    }
                });

            }

            @Override
            public void onObSkip() {
                // The no-argument dismiss is tried first. Only if it throws is the reflective form
                // with a reason tried, and a failure there is swallowed as well, so nothing is
                // thrown back into the SDK's callback.
                try {
                    if (mImpressionListener != null) {
                        mImpressionListener.onSplashAdDismiss();
                    }
                } catch (Throwable th) {
                    // fall back to a listener variant that takes a dismiss reason
                    try {
                        Reflect.on(mImpressionListener).call("onSplashAdDismiss", 2);
                    } catch (Throwable th2) {
                    }
                }
            }

            @Override
            public void onObTimeOver() {
                // Same fallback as for a skip, passing 3 instead of 2 as the reason.
                try {
                    if (mImpressionListener != null) {
                        mImpressionListener.onSplashAdDismiss();
                    }
                } catch (Throwable th) {
                    try {
                        Reflect.on(mImpressionListener).call("onSplashAdDismiss", 3);
                    } catch (Throwable th2) {
                    }
                }
            }
        });
    }


    @Override
    public void loadCustomNetworkAd(final Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        slotId = (String) serverExtra.get("slot_id");
        if (TextUtils.isEmpty(slotId)) {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", "slot_id is empty!");
            }
            return;
        }

        // A payload means a bid already won, so the ad is popped from the shared cache and no
        // request is made. There is no view to bind, so a cache hit reports loaded at once. An ad
        // already held is kept, a second pop of the same payload misses, and an empty payload
        // returns without any callback.
        if (serverExtra.containsKey("payload")) {
            String payload = (String) serverExtra.get("payload");
            if (!TextUtils.isEmpty(payload)) {
                Object object = QMInitManager.getInstance().popBidAdObject(payload);
                if (object instanceof IMultiAdObject) {
                    if (mAdModel == null) {
                        mAdModel = (IMultiAdObject) object;
                    }
                    if (mLoadListener != null) {
                        mLoadListener.onAdCacheLoaded();
                    }
                } else if (mLoadListener != null) {
                    mLoadListener.onAdLoadError("", "Inmobi: Bidding Cache is empty.");
                }
            }
            return;
        }

        // Plain load: the extras are copied with the same partial-copy behaviour as in the bid
        // path, and no bidding listener is passed on.
        final Bundle bundle = new Bundle();
        try {
            for (String key : serverExtra.keySet()) {
                bundle.putSerializable(key, (Serializable) serverExtra.get(key));
            }
        } catch (Throwable th) {
        }
        QMInitManager.getInstance().initSDK(context, null, new QMInitManager.InitCallback() {
            @Override
            public void onFinish() {
                startLoad(bundle, null);
            }
        });
    }

    /**
     * Runs on QMInitManager's worker thread after init. Unlike the banner adapter, load success is
     * reported before the bid result. The bid divides ECPM by 100, so an ECPM of 800 is bid as 8.0
     * in RMB.
     */
    private void startLoad(Bundle bundle, final ATBiddingListener biddingListener) {
        AdRequestParam adRequestParam = new AdRequestParam.Builder()
                .adslotID(slotId)
                .adType(6)
                .extraBundle(bundle)
                .adLoadListener(new AdRequestParam.ADLoadListener() {
                    @Override
                    public void onADLoaded(IMultiAdObject adModel) {
                        QMISplashAdapter.this.mAdModel = adModel;
                        if (mLoadListener != null) {
                            mLoadListener.onAdCacheLoaded();
                        }

                        if (biddingListener != null) {
                            // The cache key is the title plus the current millisecond count, e.g.
                            // "Open" and 42 give "Open42"; loadCustomNetworkAd later pops the ad
                            // with this key.
                            String payload = adModel.getTitle() + System.currentTimeMillis();
                            QMInitManager.getInstance().putBidAdObject(payload, adModel);
                            biddingListener.onC2SBidResult(ATBiddingResult.success(adModel.getECPM() == 0 ? 0 : (adModel.getECPM() / 100.00), payload, null, ATAdConst.CURRENCY.RMB));
                        }
                    }

                    @Override
                    public void onAdFailed(String errorMsg) {
                        if (mLoadListener != null) {
                            mLoadListener.onAdLoadError("", errorMsg);
                        }

                        if (biddingListener != null) {
                            biddingListener.onC2SBidResult(ATBiddingResult.fail(errorMsg));
                        }
                    }
                })
                .build();
        // When no request can be created, both listeners get the same failure instead of waiting
        // forever.
        IMultiAdRequest request = AiClkAdManager.getInstance().createAdRequest();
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

    /**
     * True from a successful load or cache hit until destory clears the ad.
     */
    @Override
    public boolean isAdReady() {
        return mAdModel != null;
    }
}
