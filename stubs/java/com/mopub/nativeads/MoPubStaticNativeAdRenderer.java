// Stand-in for the MoPub native ad renderer: it never renders, as no ad is ever filled.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) { }
}
