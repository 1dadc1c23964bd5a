// Stand-in for the ad network's SDK (com.telrono.advlib.api, .core), which the adapters load and
// show ads through: only the members that they call. Its ads come from stubs/qm-ads.properties.
package com.telrono.advlib.api;

import com.telrono.advlib.core.FileAdRequest;
import com.telrono.advlib.core.IMultiAdRequest;
import com.telrono.advlib.core.QMConfig;

public class AiClkAdManager {

    private static final AiClkAdManager sInstance = new AiClkAdManager();
    private volatile QMConfig mConfig;

    public static AiClkAdManager getInstance() {
        return sInstance;
    }

    public void init(QMConfig config) {
        mConfig = config;
    }

    /**
     * Returns null until init has run.
     */
    public IMultiAdRequest createAdRequest() {
        return mConfig == null ? null : new FileAdRequest();
    }

    public static String getSdkVersion() {
        return "1.0.0";
    }
}
