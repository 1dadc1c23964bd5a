// Stand-in for the ad-mediation SDK (com.anythink.*), the host that loads this library: only the
// members that the adapters and the example call, handing calls on and nothing more.
package com.anythink.core.api;

import android.content.Context;

import java.util.Map;

public abstract class ATInitMediation {

    public abstract void initSDK(Context context, Map<String, Object> serverExtra, MediationInitCallback callback);

    public abstract String getNetworkName();

    public abstract String getNetworkVersion();
}
