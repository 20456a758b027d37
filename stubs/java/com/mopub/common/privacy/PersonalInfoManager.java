// Stand-in for the MoPub ads SDK consent manager: no consent dialog is ever needed.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    public boolean shouldShowConsentDialog() {
        return false;
    }

    public void loadConsentDialog(ConsentDialogListener listener) { }

    public void showConsentDialog() { }

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) { }
}
