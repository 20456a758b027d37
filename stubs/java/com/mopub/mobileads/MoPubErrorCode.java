// Stand-in for the MoPub ads SDK error codes.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
