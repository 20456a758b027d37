// Stand-in for the MoPub native ad positioning: carries nothing.
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {
    public static class MoPubServerPositioning { }
}
