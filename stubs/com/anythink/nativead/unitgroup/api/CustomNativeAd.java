// Stand-in for the ad-mediation SDK (com.anythink.*), the host that loads this library: only the
// members that the adapters and the example call, handing calls on and nothing more.
package com.anythink.nativead.unitgroup.api;

import android.view.View;
import android.widget.FrameLayout;

import com.anythink.core.api.BaseAd;
import com.anythink.nativead.api.ATNativePrepareInfo;

/**
 * A loaded native ad. The app reads its material and prepares its views; the notify methods pass
 * the ad's events on to mEventListener, which the mediation SDK sets.
 */
public abstract class CustomNativeAd extends BaseAd {

    public CustomNativeEventListener mEventListener;

    public abstract String getTitle();

    public abstract String getDescriptionText();

    public abstract String getMainImageUrl();

    public abstract String getIconImageUrl();

    public abstract void prepare(View view, ATNativePrepareInfo prepareInfo);

    public abstract void prepare(View view, FrameLayout.LayoutParams layoutParams);

    public abstract View getAdMediaView(Object... objects);

    public abstract boolean isNativeExpress();

    public abstract int getNativeAdInteractionType();

    public abstract String getAdFrom();

    public final void notifyAdImpression() {
        if (mEventListener != null) {
            mEventListener.onAdImpressed();
        }
    }

    public final void notifyAdClicked() {
        if (mEventListener != null) {
            mEventListener.onAdClicked();
        }
    }

    public final void notifyAdDislikeClick() {
        if (mEventListener != null) {
            mEventListener.onAdDislikeButtonClick();
        }
    }
}
