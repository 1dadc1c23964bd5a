// Stand-in for the ad network's SDK (com.telrono.advlib.api, .core), which the adapters load and
// show ads through: only the members that they call. Its ads come from stubs/qm-ads.properties.
package com.telrono.advlib.core;

public interface IMultiAdRequest {

    void invokeADV(AdRequestParam requestParam);
}
