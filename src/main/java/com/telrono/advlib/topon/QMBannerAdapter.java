/*
 * Banner adapter that lets the mediation framework load AiClkAdManager ads either as a plain load
 * or through a client-side bid. Both entry points run QMInitManager.initSDK first and continue in
 * startLoad once init finishes. For a bid, startLoad parks the ad in QMInitManager under a payload
 * key, and the later loadCustomNetworkAd call pops it back out. Once an ad is held, bindAdView
 * wraps it in a new LinearLayout, which getBannerView returns, and relays click, show and close
 * events to the impression listener. The slot id comes from the "slot_id" server extra and is also
 * reported as the placement id.
 */
package com.telrono.advlib.topon;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.anythink.banner.unitgroup.api.CustomBannerAdapter;
import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.telrono.advlib.api.AiClkAdManager;
import com.telrono.advlib.core.AdRequestParam;
import com.telrono.advlib.core.IMultiAdObject;
import com.telrono.advlib.core.IMultiAdRequest;

import java.util.Map;

public class QMBannerAdapter extends CustomBannerAdapter {

    /**
     * Set from "slot_id" on every bid or load call and empty until then; getNetworkPlacementId
     * returns it as is.
     */
    String slotId = "";
    /**
     * Only loadCustomNetworkAd stores this, so bindAdView returns false on a bid path until a load
     * call has supplied the context.
     */
    private Context mContext;
    /**
     * The ad currently held; it is set by startLoad or by the bid cache, and destory clears it.
     */
    private IMultiAdObject mAdModel;
    private ViewGroup viewGroup;

    /**
     * Always returns true, so the bid's outcome arrives only through biddingListener. An empty
     * slot id fails both the load listener and the bid listener at once, without starting the SDK.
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
            QMInitManager.getInstance().initSDK(context, null, new QMInitManager.InitCallback() {
                @Override
                public void onFinish() {
                  startLoad(biddingListener);
                }
            });
        }

        return true;
    }


    @Override
    public void loadCustomNetworkAd(final Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {

        slotId = (String) serverExtra.get("slot_id");
        mContext = context;
        if (TextUtils.isEmpty(slotId)) {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("","slot_id is empty!");
            }
            return;
        }

        // A payload means a bid already won, so the ad comes from the bid cache instead of a new
        // request. popBidAdObject removes the entry, so a second load with the same payload finds
        // nothing and reports an error. An empty payload returns with no callback at all.
        if (serverExtra.containsKey("payload")) {
            String payload = (String) serverExtra.get("payload");
            if (!TextUtils.isEmpty(payload)) {
                Object object = QMInitManager.getInstance().popBidAdObject(payload);
                if (object instanceof IMultiAdObject) {
                    // An ad already held is kept, and the one taken from the cache is then
                    // dropped.
                    if (mAdModel == null) mAdModel = (IMultiAdObject) object;
                    if (bindAdView()) {
                        if (mLoadListener != null) {
                            mLoadListener.onAdCacheLoaded();
                        }
                    }
                } else if (mLoadListener != null) {
                    mLoadListener.onAdLoadError("","Inmobi: Bidding Cache is empty.");
                }
            }
            return;
        }

        // With no payload this is a plain load, so null is passed in place of a bidding listener.
        QMInitManager.getInstance().initSDK(context, null, new QMInitManager.InitCallback() {
            @Override
            public void onFinish() {
              startLoad(null);
            }
        });
    }


    /**
     * Runs on QMInitManager's worker thread. On success it stores the ad first, then prices the
     * bid, then binds the view; a null biddingListener (plain load) skips the bid step.
     */
    private void startLoad(final ATBiddingListener biddingListener) {

        AdRequestParam adRequestParam = new AdRequestParam.Builder()
                .adslotID(slotId)
                .adType(3)
                .adLoadListener(new AdRequestParam.ADLoadListener() {
                    @Override
                    public void onADLoaded(IMultiAdObject adModel) {
                        QMBannerAdapter.this.mAdModel = adModel;
                        if (biddingListener != null) {
                            // The cache key is the title followed by the current millisecond
                            // count, e.g. "Sale" and 123456 give "Sale123456"; a null title
                            // becomes "null…" by string concatenation.
                            String payload = adModel.getTitle() + System.currentTimeMillis();
                            QMInitManager.getInstance().putBidAdObject(payload, adModel);
                            // ECPM is divided by 100 before bidding in RMB, so an ECPM of 1250 is
                            // bid as 12.5; zero goes straight to 0.
                            biddingListener.onC2SBidResult(ATBiddingResult.success(adModel.getECPM() == 0 ? 0 : (adModel.getECPM() / 100.00), payload, null, ATAdConst.CURRENCY.RMB));
                        }
                        if (bindAdView()) {
                            if (mLoadListener != null) {
                                mLoadListener.onAdCacheLoaded();
                            }
                        }
                    }

                    @Override
                    public void onAdFailed(String errorMsg) {
                        if (mLoadListener != null) {
                            mLoadListener.onAdLoadError("",errorMsg);
                        }

                        if (biddingListener != null) {
                            biddingListener.onC2SBidResult(ATBiddingResult.fail(errorMsg));
                        }
                    }
                })
                .build();
        // When no request can be created, both listeners get the same message instead of being
        // left waiting.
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

    /**
     * Each call builds a fresh container, so a later call replaces the view that getBannerView
     * returns. It returns false without touching the ad when either the ad or the context is
     * missing.
     */
    private boolean bindAdView() {
        if (mAdModel == null || mContext == null) return false;
        viewGroup = new LinearLayout(mContext);
        mAdModel.setADStateListener(new IMultiAdObject.ADStateListener() {
            @Override
            public void onAdEvent(int type, @NonNull Bundle extraData) {
                // event type 2: the ad was closed
                if (type == 2) {
                    if (mImpressionEventListener != null) {
                        mImpressionEventListener.onBannerAdClose();
                    }
                }
            }
        });

        mAdModel.bindView(viewGroup, new IMultiAdObject.ADEventListener() {
            @Override
            public void onAdClick() {
                if (mImpressionEventListener != null) {
                    mImpressionEventListener.onBannerAdClicked();
                }
            }

            @Override
            public void onAdFailed(String msg) {
            }

            @Override
            public void onADExposed() {
                // The show event is posted to the view's message queue, so the listener runs on
                // the UI thread.
                viewGroup.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mImpressionEventListener != null) {
                            mImpressionEventListener.onBannerAdShow();
                        }
                    }
                });

            }
        });

        if (viewGroup == null) {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("","TTBannerView is null!");
            }
            return false;
        }
        return true;
    }

    /**
     * Drops only the ad; viewGroup and slotId stay set.
     */
    @Override
    public void destory() {
        mAdModel = null;
    }

    @Override
    public View getBannerView() {
        return viewGroup;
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
