// Stand-in for the MoPub ads SDK configuration: holds nothing.
package com.mopub.common;

public class SdkConfiguration {
    public static class Builder {
        public Builder(String adUnitId) { }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
