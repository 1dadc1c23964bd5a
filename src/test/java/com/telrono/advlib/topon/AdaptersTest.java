/*
 * Drives each ad adapter the way the mediation host would, on a Robolectric activity. One
 * MediationHost hands out recording listener proxies, and each test does the same steps: set the
 * listener, call loadCustomNetworkAd or startBiddingRequest, block in host.await for the named
 * callback, press views by their text, then compare the recorded calls and their arguments.
 * host.await only searches past the last call it matched, so each test awaits callbacks in the
 * order they are expected. The later tests check the rules the format tests rest on.
 */
package com.telrono.advlib.topon;

import static com.telrono.advlib.topon.MediationHost.dialogContent;
import static com.telrono.advlib.topon.MediationHost.extras;
import static com.telrono.advlib.topon.MediationHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anythink.banner.unitgroup.api.CustomBannerEventListener;
import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBaseAdAdapter;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.BaseAd;
import com.anythink.interstitial.unitgroup.api.CustomInterstitialEventListener;
import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeEventListener;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardedVideoEventListener;
import com.anythink.splashad.unitgroup.api.CustomSplashEventListener;
import com.telrono.advlib.api.AiClkAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One test a job of ../shared/JOBS.md, through the adapters as the mediation SDK joins them, then
 * the rules that those jobs rest on. The ads come from stubs/qm-ads.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * JUnit builds a new instance of this class for each test, so every test starts with an empty
     * call history. false keeps the recorder from printing each call.
     */
    private final MediationHost host = new MediationHost(false);
    private Activity activity;
    private LinearLayout layout;

    @Before
    public void setUp() {
        // A fully set-up activity gives the adapters a Context and a window, so views added to
        // layout are attached and can report being shown.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
    }

    /**
     * The listener has to be set before the load because the load result comes back only through
     * mLoadListener. If the load fails instead of caching, await runs out of polls and throws an
     * AssertionError that lists the calls so far. Returns the same adapter so callers can chain on
     * it.
     */
    private <T extends ATBaseAdAdapter> T load(T adapter, String slotId) throws InterruptedException {
        adapter.mLoadListener = host.listener(ATCustomLoadListener.class);
        adapter.loadCustomNetworkAd(activity, extras("slot_id", slotId), new HashMap<>());
        host.await("onAdCacheLoaded");
        return adapter;
    }

    /**
     * Builds new adapters on each call, so a loop over them starts with no ad held by any format.
     */
    private List<ATBaseAdAdapter> allFormats() {
        return Arrays.asList(new QMBannerAdapter(), new QMISplashAdapter(), new QMInteractionAdapter(),
                new QMNativeAdapter(), new QMRewardVideoAdapter());
    }

    @Test
    public void initRunsTheNetworkInitOnItsOwnThread() throws InterruptedException {
        AiClkAdManager.getInstance().init(null);
        ATInitMediation mediation = QMInitManager.getInstance();
        // The plain ATInitMediation call with a null callback must not throw. The second call
        // passes a QMInitManager.InitCallback so the test can learn which thread runs the init.
        mediation.initSDK(activity, new HashMap<>(), null);
        // The one-element array lets the lambda hand the thread name back out. The latch lets the
        // test thread block until the callback has run instead of polling.
        String[] thread = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        QMInitManager.getInstance().initSDK(activity, null, (QMInitManager.InitCallback) () -> {
            thread[0] = Thread.currentThread().getName();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The callback is expected on the network's named handler thread, not on the test thread
        // or the main looper.
        assertEquals("CPC_BUSINESS_HANDLER", thread[0]);
        assertNotNull(AiClkAdManager.getInstance().createAdRequest());
        assertEquals("TelroNo Custom", QMInitManager.getInstance().getNetworkName());
        assertEquals(AiClkAdManager.getSdkVersion(), QMInitManager.getInstance().getNetworkVersion());
    }

    @Test
    public void bannerShowsClicksAndCloses() throws InterruptedException {
        QMBannerAdapter banner = new QMBannerAdapter();
        // The impression listener is set before loading, so the show, click and close all reach
        // the same recorder as the load.
        banner.mImpressionEventListener = host.listener(CustomBannerEventListener.class);
        load(banner, "qm_feed");
        // The show callback is awaited only once the banner view is attached to the activity's
        // layout.
        layout.addView(banner.getBannerView());
        host.await("onBannerAdShow");
        // Pressing the ad's title counts as a click, and pressing Close ends the banner.
        press(banner.getBannerView(), "Spring Tea Sale");
        press(banner.getBannerView(), "Close");
        // The whole history is compared in order, because both proxies write to one list.
        assertEquals(Arrays.asList("onAdCacheLoaded", "onBannerAdShow", "onBannerAdClicked", "onBannerAdClose"), host.calls());
    }

    @Test
    public void splashShowsClicksAndEndsBySkipOrCountdown() throws InterruptedException {
        // Runs twice with new adapters. The first pass ends the splash with the Skip button. The
        // second lets five seconds pass on the paused main looper's clock so the countdown runs
        // out.
        for (boolean skip : new boolean[] {true, false}) {
            QMISplashAdapter splash = new QMISplashAdapter();
            splash.mImpressionListener = host.listener(CustomSplashEventListener.class);
            load(splash, "qm_game");
            assertTrue(splash.isAdReady());
            FrameLayout container = new FrameLayout(activity);
            layout.addView(container);
            splash.show(activity, container);
            host.await("onSplashAdShow");
            press(container, "Puzzle Harbour");
            if (skip) {
                press(container, "Skip");
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            }
            // Both the Skip pass and the countdown pass must end in the same dismiss callback.
            host.await("onSplashAdDismiss");
        }
        // Each pass clicks once, so two clicks are expected in all.
        assertEquals(2, host.calls().stream().filter("onSplashAdClicked"::equals).count());
    }

    @Test
    public void interstitialShowsClicksClosesAndShowsOnce() throws InterruptedException {
        QMInteractionAdapter interstitial = new QMInteractionAdapter();
        interstitial.mImpressListener = host.listener(CustomInterstitialEventListener.class);
        load(interstitial, "qm_feed");
        assertTrue(interstitial.isAdReady());
        interstitial.show(activity);
        host.await("onInterstitialAdShow");
        // The interstitial appears in a dialog, so its views are found through the content view of
        // the latest dialog.
        press(dialogContent(), "Spring Tea Sale");
        press(dialogContent(), "Close");
        host.await("onInterstitialAdClose");
        // A second show after the close must not play again. It reports a video error with an
        // empty code and the message Callback VideoError.
        interstitial.show(activity);
        Object[] error = host.await("onInterstitialAdVideoError");
        assertEquals(Arrays.asList("", "Callback VideoError"), Arrays.asList(error));
        assertEquals(Arrays.asList("onAdCacheLoaded", "onInterstitialAdShow", "onInterstitialAdClicked",
                "onInterstitialAdClose", "onInterstitialAdVideoError"), host.calls());
    }

    /**
     * The native adapter hands its ad back as the first element of the BaseAd array in
     * onAdCacheLoaded's first argument. The event listener goes on that ad rather than on the
     * adapter, because the ad reports impressions and clicks.
     */
    private QMNativeExpressAd loadNative(String slotId, String drawFeed) throws InterruptedException {
        QMNativeAdapter adapter = new QMNativeAdapter();
        adapter.mLoadListener = host.listener(ATCustomLoadListener.class);
        adapter.loadCustomNetworkAd(activity, extras("slot_id", slotId, "draw_feed", drawFeed), new HashMap<>());
        QMNativeExpressAd ad = (QMNativeExpressAd) ((BaseAd[]) host.await("onAdCacheLoaded")[0])[0];
        ad.mEventListener = host.listener(CustomNativeEventListener.class);
        return ad;
    }

    @Test
    public void nativeAdCarriesTheMaterialAndReportsTheAppsViews() throws InterruptedException {
        // With draw_feed set to 0, qm_feed gives a self-rendered ad with no media view. Its
        // material is read through the getters.
        QMNativeExpressAd ad = loadNative("qm_feed", "0");
        assertEquals("Spring Tea Sale", ad.getTitle());
        assertEquals("Green tea from the hills, half price this week", ad.getDescriptionText());
        assertEquals("https://ads.example.com/tea/1.jpg", ad.getMainImageUrl());
        assertEquals("https://ads.example.com/tea/icon.png", ad.getIconImageUrl());
        assertEquals(1, ad.getNativeAdInteractionType());
        assertEquals("趣盟", ad.getAdFrom());
        assertFalse(ad.isNativeExpress());
        assertEquals(null, ad.getAdMediaView());
        TextView title = new TextView(activity);
        LinearLayout adLayout = new LinearLayout(activity);
        adLayout.addView(title);
        // Only views in the click list are expected to report clicks, and the title is registered
        // there.
        ATNativePrepareInfo prepareInfo = new ATNativePrepareInfo();
        prepareInfo.setClickViewList(Arrays.asList(title));
        ad.prepare(adLayout, prepareInfo);
        // The impression is awaited only after adLayout is attached to the window.
        layout.addView(adLayout);
        host.await("onAdImpressed");
        title.performClick();
        host.await("onAdClicked");

        // With draw_feed set to 1, the ad is express. Its media view is a frame that holds its own
        // title and Close, so both are pressed by text inside that frame. Close is reported as a
        // dislike.
        QMNativeExpressAd drawFeed = loadNative("qm_feed", "1");
        assertTrue(drawFeed.isNativeExpress());
        View frame = drawFeed.getAdMediaView();
        drawFeed.prepare(layout, new ATNativePrepareInfo());
        layout.addView(frame);
        host.await("onAdImpressed");
        press(frame, "Spring Tea Sale");
        host.await("onAdClicked");
        press(frame, "Close");
        host.await("onAdDislikeButtonClick");

        // From qm_video with draw_feed 0, the media view is a TextView that shows the ad's title.
        View video = loadNative("qm_video", "0").getAdMediaView();
        assertEquals("Mountain Bikes", ((TextView) video).getText().toString());
    }

    @Test
    public void rewardVideoPlaysToTheRewardAndCloses() throws InterruptedException {
        QMRewardVideoAdapter reward = new QMRewardVideoAdapter();
        reward.mImpressionListener = host.listener(CustomRewardedVideoEventListener.class);
        load(reward, "qm_video");
        assertTrue(reward.isAdReady());
        reward.show(activity);
        host.await("onRewardedVideoAdPlayStart");
        // Pressing the title reports onRewardedVideoAdPlayClicked.
        press(dialogContent(), "Mountain Bikes");
        // Three seconds on the main looper's clock play the video to its end. That brings
        // onRewardedVideoAdPlayEnd and onReward before the close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        press(dialogContent(), "Close");
        host.await("onRewardedVideoAdClosed");
        // As with the interstitial, a second show after the close fails with Callback VideoError.
        reward.show(activity);
        assertEquals(Arrays.asList("", "Callback VideoError"), Arrays.asList(host.await("onRewardedVideoAdPlayFailed")));
        assertEquals(Arrays.asList("onAdCacheLoaded", "onRewardedVideoAdPlayStart", "onRewardedVideoAdPlayClicked",
                "onRewardedVideoAdPlayEnd", "onReward", "onRewardedVideoAdClosed", "onRewardedVideoAdPlayFailed"), host.calls());
    }

    @Test
    public void everyFormatBidsEcpmOver100ThenServesTheBidOnce() throws InterruptedException {
        for (ATBaseAdAdapter adapter : allFormats()) {
            // Every format bids the same way. For qm_feed the price is 12.5 in RMB.
            adapter.startBiddingRequest(activity, extras("slot_id", "qm_feed"), new HashMap<>(), host.listener(ATBiddingListener.class));
            ATBiddingResult bid = (ATBiddingResult) host.await("onC2SBidResult")[0];
            assertTrue(bid.isSuccess);
            assertEquals(12.5, bid.price, 0);
            assertEquals(ATAdConst.CURRENCY.RMB, bid.currency);
            // The token is the ad's title followed by a millisecond timestamp. The part after the
            // title must parse as a long within a minute of now.
            assertTrue(bid.token.startsWith("Spring Tea Sale"));
            long millis = Long.parseLong(bid.token.substring("Spring Tea Sale".length()));
            assertTrue(Math.abs(System.currentTimeMillis() - millis) < 60_000);

            // The same payload is loaded twice. The first load takes the bid's ad from the cache.
            // The second finds it already taken and reports a load error. subList checks that
            // these two calls come directly one after the other.
            adapter.mLoadListener = host.listener(ATCustomLoadListener.class);
            int before = host.calls().size();
            adapter.loadCustomNetworkAd(activity, extras("slot_id", "qm_feed", "payload", bid.token), new HashMap<>());
            adapter.loadCustomNetworkAd(activity, extras("slot_id", "qm_feed", "payload", bid.token), new HashMap<>());
            assertEquals(Arrays.asList("onAdCacheLoaded", "onAdLoadError"), host.calls().subList(before, before + 2));
            // await starts past onC2SBidResult, so it skips the onAdCacheLoaded recorded between
            // them and returns the error's arguments.
            assertEquals(Arrays.asList("", "Inmobi: Bidding Cache is empty."), Arrays.asList(host.await("onAdLoadError")));

            // qm_free also bids successfully, at a price of 0.
            adapter.startBiddingRequest(activity, extras("slot_id", "qm_free"), new HashMap<>(), host.listener(ATBiddingListener.class));
            bid = (ATBiddingResult) host.await("onC2SBidResult")[0];
            assertTrue(bid.isSuccess);
            assertEquals(0, bid.price, 0);
        }
    }

    @Test
    public void everyFormatReportsAnEmptySlotAndASlotWithoutAds() throws InterruptedException {
        for (ATBaseAdAdapter adapter : allFormats()) {
            // Both listeners are set first, because an empty slot is reported on the load listener
            // even for a bid request.
            adapter.mLoadListener = host.listener(ATCustomLoadListener.class);
            ATBiddingListener bidding = host.listener(ATBiddingListener.class);
            // extras() with no arguments has no slot_id key at all. The bid below passes an empty
            // string, and both cases count as empty.
            adapter.loadCustomNetworkAd(activity, extras(), new HashMap<>());
            assertEquals(Arrays.asList("", "slot_id is empty!"), Arrays.asList(host.await("onAdLoadError")));
            adapter.startBiddingRequest(activity, extras("slot_id", ""), new HashMap<>(), bidding);
            // The bid request reports onAdLoadError before its onC2SBidResult. Awaiting the error
            // first keeps await's search position in step.
            host.await("onAdLoadError");
            assertEquals("slot_id is empty!", ((ATBiddingResult) host.await("onC2SBidResult")[0]).errorMsg);

            // A slot with no ads gives the same message on both listeners, and the bid fails.
            adapter.startBiddingRequest(activity, extras("slot_id", "qm_none"), new HashMap<>(), bidding);
            assertEquals(Arrays.asList("", "No ad for slot qm_none"), Arrays.asList(host.await("onAdLoadError")));
            ATBiddingResult bid = (ATBiddingResult) host.await("onC2SBidResult")[0];
            assertFalse(bid.isSuccess);
            assertEquals("No ad for slot qm_none", bid.errorMsg);
        }
    }

    // The rules that the jobs rest on.

    /** Shows what the adapter holds, as the app would, and gives the views that it is shown in. */
    private ViewGroup show(ATBaseAdAdapter adapter) {
        // The banner's group is its own view, returned without being attached. The splash is shown
        // into a new container, which is returned.
        if (adapter instanceof QMBannerAdapter) {
            return (ViewGroup) ((QMBannerAdapter) adapter).getBannerView();
        } else if (adapter instanceof QMISplashAdapter) {
            FrameLayout container = new FrameLayout(activity);
            ((QMISplashAdapter) adapter).show(activity, container);
            return container;
        } else if (adapter instanceof QMInteractionAdapter) {
            ((QMInteractionAdapter) adapter).show(activity);
        } else {
            ((QMRewardVideoAdapter) adapter).show(activity);
        }
        // The interstitial and the reward video both land here after their show calls put up a
        // dialog.
        return dialogContent();
    }

    @Test
    public void aBidCacheLoadKeepsTheAdAlreadyHeldAndAnEmptyPayloadCallsNoListener() throws InterruptedException {
        // The native adapter is left out because it holds no view to search.
        List<ATBaseAdAdapter> holders = Arrays.asList(new QMBannerAdapter(), new QMISplashAdapter(),
                new QMInteractionAdapter(), new QMRewardVideoAdapter());
        for (ATBaseAdAdapter holder : holders) {
            // Each holder first loads qm_game, whose ad shows Puzzle Harbour.
            load(holder, "qm_game");
            // A separate adapter makes the bid, so the payload the holder loads is a cache entry
            // the holder never bid for.
            new QMInteractionAdapter().startBiddingRequest(activity, extras("slot_id", "qm_feed"), new HashMap<>(), host.listener(ATBiddingListener.class));
            String payload = ((ATBiddingResult) host.await("onC2SBidResult")[0]).token;
            int before = host.calls().size();
            // With an empty payload, no callback at all may come. This is checked by the call
            // count staying the same.
            holder.loadCustomNetworkAd(activity, extras("slot_id", "qm_feed", "payload", ""), new HashMap<>());
            assertEquals(before, host.calls().size());
            // A real payload still reports onAdCacheLoaded. The holder must keep showing its
            // qm_game ad, so exactly one Puzzle Harbour view is found.
            holder.loadCustomNetworkAd(activity, extras("slot_id", "qm_feed", "payload", payload), new HashMap<>());
            host.await("onAdCacheLoaded");
            ArrayList<View> found = new ArrayList<>();
            show(holder).findViewsWithText(found, "Puzzle Harbour", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, found.size());
        }
    }

    @Test
    public void onlyOneTurnsDrawFeedOnAndAMissingKeyKeepsTheLastValue() throws InterruptedException {
        QMNativeAdapter adapter = new QMNativeAdapter();
        adapter.mLoadListener = host.listener(ATCustomLoadListener.class);
        // Three loads on one adapter. The value 1 turns express on. A load without the key keeps
        // it on from the previous load. The value true is not 1, so it turns express off.
        String[][] loads = {{"draw_feed", "1"}, {}, {"draw_feed", "true"}};
        boolean[] express = {true, true, false};
        for (int i = 0; i < loads.length; i++) {
            Map<String, Object> serverExtra = extras(loads[i]);
            // slot_id is added to a new map built from each row, so the rows themselves never
            // carry it.
            serverExtra.put("slot_id", "qm_feed");
            adapter.loadCustomNetworkAd(activity, serverExtra, new HashMap<>());
            assertEquals(express[i], ((QMNativeExpressAd) ((BaseAd[]) host.await("onAdCacheLoaded")[0])[0]).isNativeExpress());
            // The bid reuses the same extras. The load from its payload must serve the same
            // express setting as the direct load.
            adapter.startBiddingRequest(activity, serverExtra, new HashMap<>(), host.listener(ATBiddingListener.class));
            String payload = ((ATBiddingResult) host.await("onC2SBidResult")[0]).token;
            adapter.loadCustomNetworkAd(activity, extras("slot_id", "qm_feed", "payload", payload), new HashMap<>());
            assertEquals(express[i], ((QMNativeExpressAd) ((BaseAd[]) host.await("onAdCacheLoaded")[0])[0]).isNativeExpress());
        }
    }

    @Test
    public void aNativeAdBindsNothingToAPlainViewAndHasNoImageWithoutImages() throws InterruptedException {
        // qm_free has no images, so the main image URL is the empty string.
        QMNativeExpressAd ad = loadNative("qm_free", "0");
        assertEquals("", ad.getMainImageUrl());
        TextView plain = new TextView(activity);
        ATNativePrepareInfo prepareInfo = new ATNativePrepareInfo();
        prepareInfo.setClickViewList(Arrays.asList(plain));
        // Preparing on a plain TextView, which is not a ViewGroup, binds nothing. Even after
        // attaching, clicking and idling the looper, only the load is recorded.
        ad.prepare(plain, prepareInfo);
        layout.addView(plain);
        plain.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onAdCacheLoaded"), host.calls());
    }

    @Test
    public void showWithoutAnAdActivityOrContainerCallsNoListenerAndDestoryUnreadies() throws InterruptedException {
        QMISplashAdapter splash = new QMISplashAdapter();
        QMInteractionAdapter interstitial = new QMInteractionAdapter();
        QMRewardVideoAdapter reward = new QMRewardVideoAdapter();
        splash.mImpressionListener = host.listener(CustomSplashEventListener.class);
        interstitial.mImpressListener = host.listener(CustomInterstitialEventListener.class);
        reward.mImpressionListener = host.listener(CustomRewardedVideoEventListener.class);
        // These shows come before any load, so no ad is held and nothing may be reported.
        splash.show(activity, new FrameLayout(activity));
        interstitial.show(activity);
        reward.show(activity);
        load(splash, "qm_feed");
        load(interstitial, "qm_feed");
        load(reward, "qm_feed");
        // After loading, showing with a null container or activity must also report nothing.
        splash.show(activity, null);
        interstitial.show(null);
        reward.show(null);
        // Idling runs anything posted to the main looper, so a delayed callback would show up in
        // the history.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onAdCacheLoaded", "onAdCacheLoaded", "onAdCacheLoaded"), host.calls());
        // After destory, none of the three is ready, even though each held a loaded ad that was
        // never shown.
        splash.destory();
        interstitial.destory();
        reward.destory();
        assertFalse(splash.isAdReady() || interstitial.isAdReady() || reward.isAdReady());
    }
}
