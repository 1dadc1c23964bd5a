// Stand-in for the ad-mediation SDK (com.anythink.*), the host that loads this library: only the
// members that the adapters and the example call, handing calls on and nothing more.
package com.anythink.nativead.api;

import android.view.View;

import java.util.List;

/**
 * What the app hands to prepare: the views of its layout that a click on counts as an ad click.
 */
public class ATNativePrepareInfo {

    private List<View> clickViewList;

    public List<View> getClickViewList() {
        return clickViewList;
    }

    public void setClickViewList(List<View> clickViewList) {
        this.clickViewList = clickViewList;
    }
}
