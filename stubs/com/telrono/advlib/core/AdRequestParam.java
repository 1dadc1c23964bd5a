// Stand-in for the ad network's SDK (com.telrono.advlib.api, .core), which the adapters load and
// show ads through: only the members that they call. Its ads come from stubs/qm-ads.properties.
package com.telrono.advlib.core;

import android.os.Bundle;

public class AdRequestParam {

    final String adslotID;
    final ADLoadListener adLoadListener;

    private AdRequestParam(Builder builder) {
        adslotID = builder.adslotID;
        adLoadListener = builder.adLoadListener;
    }

    public static class Builder {

        private String adslotID;
        private ADLoadListener adLoadListener;

        public Builder adslotID(String adslotID) {
            this.adslotID = adslotID;
            return this;
        }

        /** The file serves one ad a slot whatever the type. */
        public Builder adType(int adType) {
            return this;
        }

        /** The file serves one ad a slot whatever the extras. */
        public Builder extraBundle(Bundle extraBundle) {
            return this;
        }

        public Builder adLoadListener(ADLoadListener adLoadListener) {
            this.adLoadListener = adLoadListener;
            return this;
        }

        public AdRequestParam build() {
            return new AdRequestParam(this);
        }
    }

    public interface ADLoadListener {

        void onADLoaded(IMultiAdObject adObject);

        void onAdFailed(String errorMsg);
    }

    public interface ADInteractionListener {

        void onADExposed();

        void onAdClick();

        void onAdClose(Bundle extraData);

        void onAdFailed(String errorMsg);
    }

    public interface ADRewardVideoListener {

        void onAdShow(Bundle bundle);

        void onAdClick(Bundle bundle);

        void onVideoComplete(Bundle bundle);

        void onReward(Bundle bundle);

        void onSkippedVideo(Bundle bundle);

        void onVideoError(Bundle bundle);

        void onAdClose(Bundle bundle);
    }
}
