// Stand-in for the ad network's bidding kit, which no registry here serves; ad services are not
// rebuilt. Only the format that BidRequest asks for.
package com.facebook.bidding;

public enum FBAdBidFormat {
    INTERSTITIAL
}
