/*
 * Runs every format once, in the order a host would meet them, creating each adapter by class name
 * through reflection and printing each call that reaches the host. Every load shares one
 * serverExtra map, filled from system properties. The bid step puts its payload into that map, so
 * the bid's load carries it. Each format is loaded, then attached or shown, and then pressed
 * before the next one starts. The final empty-slot load is not awaited, so its error prints only
 * if it arrives while the test is still running.
 */
package com.telrono.advlib.topon;

import static com.telrono.advlib.topon.MediationHost.dialogContent;
import static com.telrono.advlib.topon.MediationHost.extras;
import static com.telrono.advlib.topon.MediationHost.press;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anythink.banner.unitgroup.api.CustomBannerAdapter;
import com.anythink.banner.unitgroup.api.CustomBannerEventListener;
import com.anythink.core.api.ATBaseAdAdapter;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.BaseAd;
import com.anythink.interstitial.unitgroup.api.CustomInterstitialAdapter;
import com.anythink.interstitial.unitgroup.api.CustomInterstitialEventListener;
import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.anythink.nativead.unitgroup.api.CustomNativeEventListener;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardedVideoEventListener;
import com.anythink.splashad.unitgroup.api.CustomSplashAdapter;
import com.anythink.splashad.unitgroup.api.CustomSplashEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the mediation SDK's part: it creates each adapter by its class name, sets its listeners,
 * loads with the server extras and shows what was loaded on an activity, pressing the ad as a user
 * would. Run: mvn -B test -Dtest=MediationExample [-Dslot_id=qm_video] [-Ddraw_feed=1]
 */
@RunWith(RobolectricTestRunner.class)
public class MediationExample {

    /**
     * true makes the recorder print each call with its arguments as it arrives.
     */
    private final MediationHost host = new MediationHost(true);
    /**
     * The values qm_feed and 0 apply when the properties are not given. The map is built as a
     * mutable HashMap because the bid step later adds the payload to it.
     */
    private final Map<String, Object> serverExtra =
            extras("slot_id", System.getProperty("slot_id", "qm_feed"), "draw_feed", System.getProperty("draw_feed", "0"));
    private Activity activity;

    @SuppressWarnings("unchecked")
    private <T> T create(String adapter) throws ReflectiveOperationException {
        // The cast is unchecked and goes to whatever type the caller assigns. The class must be in
        // this package and have a public no-arg constructor.
        return (T) Class.forName("com.telrono.advlib.topon." + adapter).getConstructor().newInstance();
    }

    /**
     * Prints the adapter and the extras it loads with, waits for onAdCacheLoaded, and returns its
     * arguments. For the native adapter, those arguments hold the ad.
     */
    private Object[] load(ATBaseAdAdapter adapter) throws InterruptedException {
        System.out.println(adapter.getClass().getSimpleName() + ", server extras " + serverExtra);
        adapter.mLoadListener = host.listener(ATCustomLoadListener.class);
        adapter.loadCustomNetworkAd(activity, serverExtra, new HashMap<>());
        return host.await("onAdCacheLoaded");
    }

    /** A user's tap on the ad: the first view that the ad put into the group. */
    private static void pressAd(ViewGroup group) {
        // Follows the first child at each level down to a view that is not a group. Every group on
        // the way must have at least one child.
        View view = group;
        while (view instanceof ViewGroup) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        view.performClick();
    }

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        activity.setContentView(layout);

        // The init manager is found the same way, through its static getInstance, with no
        // compile-time reference.
        ATInitMediation init = (ATInitMediation) Class.forName("com.telrono.advlib.topon.QMInitManager")
                .getMethod("getInstance").invoke(null);
        init.initSDK(activity, new HashMap<>(), null);
        System.out.println("network: " + init.getNetworkName() + " " + init.getNetworkVersion());

        CustomBannerAdapter banner = create("QMBannerAdapter");
        banner.mImpressionEventListener = host.listener(CustomBannerEventListener.class);
        load(banner);
        layout.addView(banner.getBannerView());
        host.await("onBannerAdShow");
        // Taps the first leaf view the banner put in, then closes the banner.
        pressAd((ViewGroup) banner.getBannerView());
        press(banner.getBannerView(), "Close");

        CustomSplashAdapter splash = create("QMISplashAdapter");
        splash.mImpressionListener = host.listener(CustomSplashEventListener.class);
        load(splash);
        FrameLayout container = new FrameLayout(activity);
        layout.addView(container);
        splash.show(activity, container);
        host.await("onSplashAdShow");
        pressAd(container);
        // Five seconds on the main looper's clock let the splash countdown end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        CustomInterstitialAdapter interstitial = create("QMInteractionAdapter");
        interstitial.mImpressListener = host.listener(CustomInterstitialEventListener.class);
        load(interstitial);
        interstitial.show(activity);
        host.await("onInterstitialAdShow");
        pressAd(dialogContent());
        press(dialogContent(), "Close");
        host.await("onInterstitialAdClose");

        // The native ad is the first BaseAd in the array that onAdCacheLoaded passes as its first
        // argument.
        CustomNativeAd nativeAd = (CustomNativeAd) ((BaseAd[]) load(create("QMNativeAdapter"))[0])[0];
        nativeAd.mEventListener = host.listener(CustomNativeEventListener.class);
        System.out.println("  title \"" + nativeAd.getTitle() + "\", description \"" + nativeAd.getDescriptionText()
                + "\", image " + nativeAd.getMainImageUrl() + ", icon " + nativeAd.getIconImageUrl() + ", interaction "
                + nativeAd.getNativeAdInteractionType() + ", from " + nativeAd.getAdFrom() + ", express " + nativeAd.isNativeExpress());
        TextView title = new TextView(activity);
        title.setText(nativeAd.getTitle());
        LinearLayout adLayout = new LinearLayout(activity);
        adLayout.addView(title);
        // A media view, when there is one, goes inside adLayout so that it is attached together
        // with the title.
        if (nativeAd.getAdMediaView() != null) {
            adLayout.addView(nativeAd.getAdMediaView());
        }
        ATNativePrepareInfo prepareInfo = new ATNativePrepareInfo();
        prepareInfo.setClickViewList(Arrays.asList(title));
        nativeAd.prepare(adLayout, prepareInfo);
        layout.addView(adLayout);
        host.await("onAdImpressed");
        (nativeAd.isNativeExpress() ? (ViewGroup) nativeAd.getAdMediaView() : adLayout).getChildAt(0).performClick();
        host.await("onAdClicked");

        CustomRewardVideoAdapter reward = create("QMRewardVideoAdapter");
        reward.mImpressionListener = host.listener(CustomRewardedVideoEventListener.class);
        load(reward);
        reward.show(activity);
        host.await("onRewardedVideoAdPlayStart");
        pressAd(dialogContent());
        // Three seconds let the video play to its end so the reward is reported before Close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        press(dialogContent(), "Close");
        host.await("onRewardedVideoAdClosed");

        System.out.println("bid, then a load with its payload");
        // The same adapter bids and then loads with the bid's payload.
        ATBaseAdAdapter bidder = create("QMInteractionAdapter");
        bidder.startBiddingRequest(activity, serverExtra, new HashMap<>(), host.listener(ATBiddingListener.class));
        ATBiddingResult bid = (ATBiddingResult) host.await("onC2SBidResult")[0];
        System.out.println("  bid: success " + bid.isSuccess + ", price " + bid.price + " " + bid.currency + ", payload " + bid.token);
        serverExtra.put("payload", bid.token);
        load(bidder);

        System.out.println("a load with an empty slot_id");
        ATBaseAdAdapter empty = create("QMBannerAdapter");
        empty.mLoadListener = host.listener(ATCustomLoadListener.class);
        // An empty slot_id. Its load error is not awaited.
        empty.loadCustomNetworkAd(activity, extras("slot_id", ""), new HashMap<>());
    }
}
