/*
 * A stand-in for Huawei's install-referrer listener interface (com.huawei.hms.ads.installreferrer.api), which no
 * registry here serves. Branch 5.2.0 implements it in io.branch.referral.StoreReferrerHuaweiAppGallery$1; without
 * the interface that class cannot be loaded and Branch's session start in onResume throws NoClassDefFoundError.
 * Branch uses Huawei's referrer only when InstallReferrerClient exists, which stays absent, so nothing calls this.
 */
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {

    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
