// Stand-in for the MoPub ads SDK: initialisation finishes at once and no consent is needed.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        listener.onInitializationFinished();
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return new PersonalInfoManager();
    }

    public static void onPause(Activity activity) { }

    public static void onResume(Activity activity) { }

    public static void onStop(Activity activity) { }
}
