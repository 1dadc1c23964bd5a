/*
 * Singleton that owns one background HandlerThread, on which all SDK init work runs, and a map
 * that carries ads from a winning bid to the later load call. Every initSDK call re-runs
 * AiClkAdManager init on that thread and then calls its callback there, so adapter code that
 * follows init runs off the main thread.
 */
package com.telrono.advlib.topon;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.MediationInitCallback;
import com.telrono.advlib.api.AiClkAdManager;
import com.telrono.advlib.core.IMultiAdObject;
import com.telrono.advlib.core.QMConfig;

import java.util.HashMap;
import java.util.Map;

public class QMInitManager extends ATInitMediation {

    /**
     * Static, and started by the private constructor; getInstance builds at most one instance, so
     * start runs once.
     */
    private static final HandlerThread businessHandlerThread =
            new HandlerThread("CPC_BUSINESS_HANDLER");
    private Handler mHandler;
    private static QMInitManager sInstance;
    /**
     * Keyed by payload string; a put with an existing key replaces the earlier ad.
     */
    private HashMap<String, Object> mMultiAdObjects;

    private QMInitManager() {
        businessHandlerThread.start();
        mHandler = new Handler(businessHandlerThread.getLooper());
        mMultiAdObjects = new HashMap<String, Object>();
    }

    /**
     * Framework-driven init posts the same work and reports success to the framework when it has
     * finished.
     */
    @Override
    public void initSDK(Context context, Map<String, Object> map, final MediationInitCallback mediationInitCallback) {
        initSDK(context, map, new InitCallback() {
            @Override
            public void onFinish() {
                if (mediationInitCallback != null) mediationInitCallback.onSuccess();
            }
        });
    }

    /**
     * Nothing is cached: each call posts a fresh init, queued in order behind earlier ones, and
     * the callback runs on the worker thread.
     */
    public synchronized void initSDK(final Context context, Map<String, Object> serverMap, final InitCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                AiClkAdManager.getInstance().init(new QMConfig.Builder().build(context));
                if (callback != null) callback.onFinish();
            }
        });
    }

    public static synchronized QMInitManager getInstance() {
        if (sInstance == null) {
            sInstance = new QMInitManager();
        }
        return sInstance;
    }

    public synchronized void putBidAdObject(String payload, IMultiAdObject adModel) {
        if (mMultiAdObjects != null) {
            mMultiAdObjects.put(payload, adModel);
        }
    }

    /**
     * Removes on read, so each payload yields its ad once; an unknown key gives null.
     */
    public synchronized Object popBidAdObject(String payload) {
        if (mMultiAdObjects != null && mMultiAdObjects.containsKey(payload)) {
            return mMultiAdObjects.remove(payload);
        }
        return null;
    }

    @Override
    public String getNetworkName() {
        return "TelroNo Custom";
    }

    @Override
    public String getNetworkVersion() {
        return AiClkAdManager.getSdkVersion();
    }

    interface InitCallback {
        void onFinish();
    }
}
