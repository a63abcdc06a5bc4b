// Stand-in for Google Mobile Ads' rewarded video: the type the app declares.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    boolean isLoaded();

    void show();

    void loadAd(String adUnitId, AdRequest adRequest);
}
