// Stand-in for the ad-mediation SDK (com.anythink.*), the host that loads this library: only the
// members that the adapters and the example call, handing calls on and nothing more.
package com.anythink.banner.unitgroup.api;

import android.view.View;

import com.anythink.core.api.ATBaseAdAdapter;

public abstract class CustomBannerAdapter extends ATBaseAdAdapter {

    public CustomBannerEventListener mImpressionEventListener;

    public abstract View getBannerView();
}
