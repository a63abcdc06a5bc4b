// Stand-in for Google Mobile Ads' reward: the type the app's callback takes.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
