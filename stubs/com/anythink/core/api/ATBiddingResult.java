// Stand-in for the ad-mediation SDK (com.anythink.*), the host that loads this library: only the
// members that the adapters and the example call, handing calls on and nothing more.
package com.anythink.core.api;

/**
 * The outcome of one client-side bid, as the mediation SDK reads it.
 */
public class ATBiddingResult {

    public final boolean isSuccess;
    public final double price;
    public final String token;
    public final ATAdConst.CURRENCY currency;
    public final String errorMsg;

    private ATBiddingResult(boolean isSuccess, double price, String token, ATAdConst.CURRENCY currency, String errorMsg) {
        this.isSuccess = isSuccess;
        this.price = price;
        this.token = token;
        this.currency = currency;
        this.errorMsg = errorMsg;
    }

    /**
     * @param token the payload that a later load hands back to the adapter
     * @param notice not read by this stand-in; the adapters pass null
     */
    public static ATBiddingResult success(double price, String token, Object notice, ATAdConst.CURRENCY currency) {
        return new ATBiddingResult(true, price, token, currency, null);
    }

    public static ATBiddingResult fail(String errorMsg) {
        return new ATBiddingResult(false, 0, null, null, errorMsg);
    }
}
