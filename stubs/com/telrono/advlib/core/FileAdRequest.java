// Stand-in for the ad network's SDK (com.telrono.advlib.api, .core), which the adapters load and
// show ads through: only the members that they call. Its ads come from stubs/qm-ads.properties.
package com.telrono.advlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Plays the ad server: qm-ads.properties on the class path lists the ads by slot id. The answer
 * comes on the calling thread.
 */
public class FileAdRequest implements IMultiAdRequest {

    @Override
    public void invokeADV(AdRequestParam requestParam) {
        Properties ads = new Properties();
        try (InputStream in = FileAdRequest.class.getClassLoader().getResourceAsStream("qm-ads.properties")) {
            ads.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String slot = requestParam.adslotID;
        if (ads.getProperty(slot + ".title") == null) {
            requestParam.adLoadListener.onAdFailed("No ad for slot " + slot);
        } else {
            requestParam.adLoadListener.onADLoaded(new FileAdObject(ads, slot));
        }
    }
}
