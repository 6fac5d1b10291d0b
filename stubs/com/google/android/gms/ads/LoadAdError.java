// Stand-in for Google Mobile Ads' LoadAdError (no registry serves the Ads SDK).
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
}
