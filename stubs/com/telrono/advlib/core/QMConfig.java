// Stand-in for the ad network's SDK (com.telrono.advlib.api, .core), which the adapters load and
// show ads through: only the members that they call. Its ads come from stubs/qm-ads.properties.
package com.telrono.advlib.core;

import android.content.Context;

public class QMConfig {

    final Context context;

    private QMConfig(Context context) {
        this.context = context;
    }

    public static class Builder {

        public QMConfig build(Context context) {
            return new QMConfig(context);
        }
    }
}
