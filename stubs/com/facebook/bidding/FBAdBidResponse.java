// Stand-in for the ad network's bidding kit, which no registry here serves; ad services are not
// rebuilt. A bid response; with no ad server here, it always says that no bid was made.
package com.facebook.bidding;

public class FBAdBidResponse {
    private final String placementId;
    private final String errorMessage;

    FBAdBidResponse(String placementId, String errorMessage) {
        this.placementId = placementId;
        this.errorMessage = errorMessage;
    }

    public String getPlacementId() {
        return placementId;
    }

    public boolean isSuccess() {
        return errorMessage == null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
