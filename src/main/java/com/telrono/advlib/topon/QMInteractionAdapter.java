package com.telrono.advlib.topon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.interstitial.unitgroup.api.CustomInterstitialAdapter;
import com.telrono.advlib.api.AiClkAdManager;
import com.telrono.advlib.core.AdRequestParam;
import com.telrono.advlib.core.IMultiAdObject;
import com.telrono.advlib.core.IMultiAdRequest;

import java.util.Map;

/**
 * Interstitial adapter that loads AiClkAdManager interstitials for the mediation framework, either
 * as a plain load or as a client-side bid. Both paths run QMInitManager.initSDK and then startLoad
 * on its worker thread. A won bid is stored in QMInitManager under a payload key, and the next
 * loadCustomNetworkAd pops it instead of requesting again. show hands the held ad an activity and
 * relays exposure, click, close and failure to the impression listener.
 */
public class QMInteractionAdapter extends CustomInterstitialAdapter {

    String slotId = "";
    private IMultiAdObject mAdModel;

    /**
     * Always returns true; the bid's outcome reaches the framework only through biddingListener.
     * An empty slot id fails both listeners at once and skips init.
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
    public void show(Activity activity) {
        // Returns without any callback when there is no activity or no ad loaded yet.
        if (activity == null || mAdModel == null) return;
        mAdModel.showInteractionAd(activity, new AdRequestParam.ADInteractionListener() {
            @Override
            public void onADExposed() {
                if (mImpressListener != null) {
                    mImpressListener.onInterstitialAdShow();
                }
            }

            @Override
            public void onAdClick() {
                if (mImpressListener != null) {
                    mImpressListener.onInterstitialAdClicked();
                }
            }

            @Override
            public void onAdClose(Bundle extraData) {
                if (mImpressListener != null) {
                    mImpressListener.onInterstitialAdClose();
                }
            }

            // Any show failure is reported as a video error with a fixed message; errorMsg is not
            // passed on.
            @Override
            public void onAdFailed(String errorMsg) {
                if (mImpressListener != null) {
                    mImpressListener.onInterstitialAdVideoError("", "Callback VideoError");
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

        // A payload means a bid already won, so the ad is taken from the shared cache and no new
        // request is made. A cache hit reports loaded immediately, and an ad already held is kept.
        // A repeated payload misses because the pop removes the entry, and an empty payload
        // returns with no callback.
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


        // With no payload this is a plain load, so null is passed instead of a bidding listener.
        QMInitManager.getInstance().initSDK(context, null, new QMInitManager.InitCallback() {
            @Override
            public void onFinish() {
                startLoad(null);
            }
        });
    }


    /**
     * Called after init on QMInitManager's worker thread. Success stores the ad and reports load
     * before the bid result; failure reports to both listeners.
     */
    private void startLoad(final ATBiddingListener biddingListener) {
        AdRequestParam adRequestParam = new AdRequestParam.Builder()
                .adslotID(slotId)
                .adType(2)
                .adLoadListener(new AdRequestParam.ADLoadListener() {
                    @Override
                    public void onADLoaded(IMultiAdObject adModel) {
                        QMInteractionAdapter.this.mAdModel = adModel;
                        if (mLoadListener != null) {
                            mLoadListener.onAdCacheLoaded();
                        }

                        if (biddingListener != null) {
                            // The cache key is the title plus the current millisecond count, e.g.
                            // "Deal" and 7000 give "Deal7000".
                            String payload = adModel.getTitle() + System.currentTimeMillis();
                            QMInitManager.getInstance().putBidAdObject(payload, adModel);
                            // ECPM is divided by 100 and bid in RMB, so 350 becomes 3.5; zero goes
                            // straight to 0.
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
     * True once a load or cache hit has set the ad, until destory clears it.
     */
    @Override
    public boolean isAdReady() {
        return mAdModel != null;
    }
}
