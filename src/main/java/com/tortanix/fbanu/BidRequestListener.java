package com.tortanix.fbanu;

import com.facebook.bidding.FBAdBidResponse;

/**
 * Implemented by the game (an AndroidJavaProxy) and handed to BidRequest.
 */
public interface BidRequestListener {
    void OnBidResponse(FBAdBidResponse response);
}
