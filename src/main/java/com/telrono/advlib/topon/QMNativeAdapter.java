/*
 * Connects the ad network's native ads to the mediation framework's custom native adapter
 * contract. Both entry points read slot_id and the draw_feed flag from the server extras and copy
 * the extras into a Bundle. They then wait for QMInitManager to finish SDK setup and run
 * startLoad. A bidding run stores the loaded object in QMInitManager under a generated payload key
 * and reports a price. A later loadCustomNetworkAd carrying that payload takes the object back out
 * instead of requesting again, and whenever a load listener is set each loaded object is wrapped
 * in a QMNativeExpressAd and handed to it.
 */
package com.telrono.advlib.topon;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.nativead.unitgroup.api.CustomNativeAdapter;
import com.telrono.advlib.api.AiClkAdManager;
import com.telrono.advlib.core.AdRequestParam;
import com.telrono.advlib.core.IMultiAdObject;
import com.telrono.advlib.core.IMultiAdRequest;

import java.io.Serializable;
import java.util.Map;

public class QMNativeAdapter extends CustomNativeAdapter {

    /**
     * Assigned from the slot_id extra by each load or bid call before initSDK is invoked, read by
     * startLoad when it builds the request, and returned by getNetworkPlacementId.
     */
    String slotId = "";
    /**
     * Set by startLoad's success callback or from the bid cache and cleared by destory; apart from
     * the null check in the cache path, nothing in this class reads it.
     */
    private IMultiAdObject mAdModel;
    /**
     * True only when draw_feed is the string "1"; it is passed to each QMNativeExpressAd and
     * decides whether that ad renders into its own frame, and a call without the key keeps the
     * value from an earlier call.
     */
    private boolean isDrawFeed = false;

    @Override
    public boolean startBiddingRequest(final Context context, Map<String, Object> serviceExtras, Map<String, Object> localExtras, ATBiddingListener biddingListener) {
        // The cast expects a String; a missing key yields null, which the empty check below treats
        // like an empty id.
        slotId = (String) serviceExtras.get("slot_id");
        // An absent or empty id sends the same message to the load listener and as a failed bid,
        // and no request is made.
        if (TextUtils.isEmpty(slotId)) {
            String errorMsg = "slot_id is empty!";
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", errorMsg);
            }
            if (biddingListener != null) {
                biddingListener.onC2SBidResult(ATBiddingResult.fail(errorMsg));
            }
        } else {
            if (serviceExtras.containsKey("draw_feed")) {
                String drawFeed = (String) serviceExtras.get("draw_feed");
                isDrawFeed = "1".equals(drawFeed);
            }

            // Every extra is copied into a Bundle for AdRequestParam; a value that isn't
            // Serializable throws on the cast, the catch ends the loop there, and the load still
            // goes ahead with only the keys copied before it.
            final Bundle finalBundle = new Bundle();
            try {
                for (String key : serviceExtras.keySet()) {
                    finalBundle.putSerializable(key, (Serializable) serviceExtras.get(key));
                }
            } catch (Throwable e) {
            }
            // The request waits until the init manager calls onFinish; the bidding listener is
            // passed through so startLoad can report either a price or a failure.
            QMInitManager.getInstance().initSDK(context, null, new QMInitManager.InitCallback() {
                @Override
                public void onFinish() {
                    startLoad(context, finalBundle, biddingListener);
                }
            });

        }
        // Returns true on both branches, so an empty slot id is signalled only through the
        // listeners.
        return true;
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

        if (serverExtra.containsKey("draw_feed")) {
            String drawFeed = (String) serverExtra.get("draw_feed");
            isDrawFeed = "1".equals(drawFeed);
        }

        // 如果是 bidding 广告，已经有缓存数据
        if (serverExtra.containsKey("payload")) {
            // A payload means the bidding run already loaded this ad, so it is looked up in the
            // QMInitManager cache under the key putBidAdObject stored and no new request is made;
            // an empty payload reaches the return below with no listener call.
            String payload = (String) serverExtra.get("payload");
            if (!TextUtils.isEmpty(payload)) {
                Object model = QMInitManager.getInstance().popBidAdObject(payload);
                if (model instanceof IMultiAdObject) {
                    // Only the first cached object is kept in mAdModel, but the ad handed to the
                    // listener always wraps the object just taken from the cache.
                    if (mAdModel == null) {
                        mAdModel = (IMultiAdObject) model;
                    }
                    if (mLoadListener != null) {
                        QMNativeExpressAd nativeAd = new QMNativeExpressAd(context, (IMultiAdObject) model, isDrawFeed, mLoadListener);
                        mLoadListener.onAdCacheLoaded(nativeAd);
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
        // A plain load passes no bidding listener, so startLoad reports only to mLoadListener.
        QMInitManager.getInstance().initSDK(context, null, new QMInitManager.InitCallback() {
            @Override
            public void onFinish() {
                startLoad(context, finalBundle, null);
            }
        });
    }

    /**
     * Builds a request for slotId with ad type 3 and the copied extras, then sends it through a
     * request object from AiClkAdManager; results go to mLoadListener and, when bidding, to
     * biddingListener.
     */
    private void startLoad(final Context context,
                           Bundle extraBundle,
                           final ATBiddingListener biddingListener) {
        AdRequestParam adRequestParam = new AdRequestParam.Builder()
                .adslotID(slotId)
                .adType(3)
                .extraBundle(extraBundle)
                .adLoadListener(new AdRequestParam.ADLoadListener() {
                    @Override
                    public void onADLoaded(IMultiAdObject adModel) {
                        QMNativeAdapter.this.mAdModel = adModel;

                        if (mLoadListener != null) {
                            QMNativeExpressAd nativeAd = new QMNativeExpressAd(context, adModel, isDrawFeed, mLoadListener);
                            mLoadListener.onAdCacheLoaded(nativeAd);
                        }

                        // bidding ad
                        if (biddingListener != null) {
                            // The cache key is the ad title followed by the current millisecond
                            // clock value; it is returned with the bid so a later
                            // loadCustomNetworkAd can find this object.
                            String payload = adModel.getTitle() + System.currentTimeMillis();
                            QMInitManager.getInstance().putBidAdObject(payload, adModel);
                            // The price is the ECPM divided by 100.0 in the RMB currency constant:
                            // an ECPM of 1500 bids 15.0, and 0 bids 0.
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
        // If no request object can be created, the same failure goes to both listeners so it
        // reaches whichever caller started the load.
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
        // Drops only the adapter's reference; ad wrappers already handed out and objects still in
        // the bid cache are not touched.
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
