// Stand-in for the ads SDK's load error (the SDK is not served in the version the app calls).
// The stand-in's loads never fail, so nothing makes one; the listeners only name the type.
package com.google.android.gms.ads;

/**
 * Carries no code or message, unlike the SDK's LoadAdError.
 */
public final class LoadAdError {
}
