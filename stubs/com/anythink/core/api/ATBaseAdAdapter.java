// Stand-in for the ad-mediation SDK (com.anythink.*), the host that loads this library: only the
// members that the adapters and the example call, handing calls on and nothing more.
package com.anythink.core.api;

import android.content.Context;

import java.util.Map;

/**
 * What the five adapter bases share. The mediation SDK sets mLoadListener before it loads.
 */
public abstract class ATBaseAdAdapter {

    public ATCustomLoadListener mLoadListener;

    public abstract boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, ATBiddingListener biddingListener);

    public abstract void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra);

    public abstract void destory();

    public abstract String getNetworkPlacementId();

    public abstract String getNetworkSDKVersion();

    public abstract String getNetworkName();
}
