// Stand-in for the ad network's bidding kit, which no registry here serves; ad services are not
// rebuilt. A request answers on a worker thread, as a network reply would, with a no-bid response
// for its placement id, since there is no ad server here.
package com.facebook.bidding;

import android.content.Context;

public class FBAdBidRequest {
    public interface BidResponseCallback {
        void handleBidResponse(FBAdBidResponse response);
    }

    private final String placementId;
    private final FBAdBidFormat format;
    private boolean testMode;

    public FBAdBidRequest(Context context, String appId, String placementId, FBAdBidFormat format) {
        this.placementId = placementId;
        this.format = format;
    }

    public FBAdBidRequest withTestMode(boolean testMode) {
        this.testMode = testMode;
        return this;
    }

    public void getFBBid(final BidResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.handleBidResponse(new FBAdBidResponse(placementId,
                        "No bid for " + format + (testMode ? " (test mode)" : "") + ": no ad server"));
            }
        }).start();
    }
}
