// Stand-in for the ad network's SDK (com.telrono.advlib.api, .core), which the adapters load and
// show ads through: only the members that they call. Its ads come from stubs/qm-ads.properties.
package com.telrono.advlib.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * One ad from a slot's entries in qm-ads.properties. Its views are plain text: the ad shows its
 * title, and each control its word (Close, Skip), so that a user can find and press it.
 */
class FileAdObject implements IMultiAdObject {

    private static final long SPLASH_MILLIS = 5000;
    private static final long VIDEO_MILLIS = 3000;

    private final String title;
    private final String desc;
    private final int ecpm;
    private final List<String> imageUrls;
    private final String icon;
    private final int materialType;
    private final int interactionType;
    private ADStateListener stateListener;
    private boolean shown;

    FileAdObject(Properties ads, String slot) {
        title = ads.getProperty(slot + ".title");
        desc = ads.getProperty(slot + ".desc", "");
        ecpm = Integer.parseInt(ads.getProperty(slot + ".ecpm", "0"));
        String images = ads.getProperty(slot + ".images", "");
        imageUrls = images.isEmpty() ? new ArrayList<String>() : Arrays.asList(images.split(","));
        icon = ads.getProperty(slot + ".icon", "");
        materialType = Integer.parseInt(ads.getProperty(slot + ".material", "1"));
        interactionType = Integer.parseInt(ads.getProperty(slot + ".interaction", "0"));
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public int getECPM() {
        return ecpm;
    }

    @Override
    public List<String> getImageUrls() {
        return imageUrls;
    }

    @Override
    public String getAppLogoUrl() {
        return icon;
    }

    @Override
    public int getMaterialType() {
        return materialType;
    }

    @Override
    public int getInteractionType() {
        return interactionType;
    }

    /** Stands for the video player: it shows the title. */
    @Override
    public View getVideoView(Context context) {
        return textView(context, title, null);
    }

    @Override
    public void setADStateListener(ADStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void bindView(ViewGroup group, final ADEventListener listener) {
        Context context = group.getContext();
        group.addView(textView(context, title, v -> listener.onAdClick()));
        group.addView(textView(context, "Close", v -> {
            if (stateListener != null) {
                stateListener.onAdEvent(2, new Bundle());
            }
        }));
        whenShown(group, listener::onADExposed);
    }

    @Override
    public void bindEvent(ViewGroup group, List<View> clickViews, final ADEventListener listener) {
        if (clickViews != null) {
            for (View view : clickViews) {
                view.setOnClickListener(v -> listener.onAdClick());
            }
        }
        whenShown(group, listener::onADExposed);
    }

    /** Without a skip, the splash ends when its countdown does. */
    @Override
    public void showSplashView(final ViewGroup container, final SplashEventListener listener) {
        final Runnable timeOver = listener::onObTimeOver;
        Context context = container.getContext();
        container.addView(textView(context, title, v -> listener.onObClicked()));
        container.addView(textView(context, "Skip", v -> {
            container.removeCallbacks(timeOver);
            listener.onObSkip();
        }));
        whenShown(container, () -> {
            listener.onObShow();
            container.postDelayed(timeOver, SPLASH_MILLIS);
        });
    }

    @Override
    public void showInteractionAd(Activity activity, final AdRequestParam.ADInteractionListener listener) {
        if (shown) {
            listener.onAdFailed("The ad " + title + " was shown already");
            return;
        }
        shown = true;
        final Dialog dialog = new Dialog(activity);
        LinearLayout box = new LinearLayout(activity);
        box.addView(textView(activity, title, v -> listener.onAdClick()));
        box.addView(textView(activity, "Close", v -> dialog.dismiss()));
        dialog.setContentView(box);
        dialog.setOnShowListener(d -> listener.onADExposed());
        dialog.setOnDismissListener(d -> listener.onAdClose(new Bundle()));
        dialog.show();
    }

    /** The video ends a few seconds after it is shown, and only then is the reward given. */
    @Override
    public void showRewardVideo(Activity activity, final AdRequestParam.ADRewardVideoListener listener) {
        if (shown) {
            listener.onVideoError(new Bundle());
            return;
        }
        shown = true;
        final Dialog dialog = new Dialog(activity);
        final View video = getVideoView(activity);
        final Runnable complete = () -> {
            listener.onVideoComplete(new Bundle());
            listener.onReward(new Bundle());
        };
        video.setOnClickListener(v -> listener.onAdClick(new Bundle()));
        LinearLayout box = new LinearLayout(activity);
        box.addView(video);
        box.addView(textView(activity, "Skip", v -> {
            video.removeCallbacks(complete);
            listener.onSkippedVideo(new Bundle());
        }));
        box.addView(textView(activity, "Close", v -> dialog.dismiss()));
        dialog.setContentView(box);
        dialog.setOnShowListener(d -> {
            listener.onAdShow(new Bundle());
            video.postDelayed(complete, VIDEO_MILLIS);
        });
        dialog.setOnDismissListener(d -> {
            video.removeCallbacks(complete);
            listener.onAdClose(new Bundle());
        });
        dialog.show();
    }

    /** The one helper that makes the views: a text, pressed with onClick. */
    private static TextView textView(Context context, String text, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setOnClickListener(onClick);
        return view;
    }

    /** Runs shown once the view is attached to a window. */
    private static void whenShown(View view, final Runnable shown) {
        if (view.isAttachedToWindow()) {
            shown.run();
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                shown.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
