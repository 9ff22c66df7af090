/*
 * Requests an interstitial bid as soon as it is constructed, with test mode taken from the ad
 * settings for the activity, and hands the response to the listener on the activity's UI thread.
 */
package com.tortanix.fbanu;

import android.app.Activity;

import com.facebook.ads.AdSettings;
import com.facebook.bidding.FBAdBidFormat;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;

public class BidRequest {
    public BidRequest(final Activity activity, String appId, String placementId, final BidRequestListener listener) {
        final FBAdBidRequest fbAdBidRequest = new FBAdBidRequest(activity, appId, placementId, FBAdBidFormat.INTERSTITIAL)
                .withTestMode(AdSettings.isTestMode(activity));

        fbAdBidRequest.getFBBid(new FBAdBidRequest.BidResponseCallback() {
            @Override
            public void handleBidResponse(final FBAdBidResponse fbBidResponse) {
                // Posting through runOnUiThread makes the listener run on the activity's main
                // thread, whichever thread delivers the response.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.OnBidResponse(fbBidResponse);
                    }
                });
            }
        });
    }
}
