// Stand-in for the ad-mediation SDK (com.anythink.*), the host that loads this library: only the
// members that the adapters and the example call, handing calls on and nothing more.
package com.anythink.core.api;

public interface MediationInitCallback {

    void onSuccess();
}
