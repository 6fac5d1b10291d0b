// Stand-in for Google Mobile Ads' AdError (no registry serves the Ads SDK): the type of a failure
// callback's argument; with no ad network here, no ad fails.
package com.google.android.gms.ads;

/**
 * Empty here; the SDK's AdError carries a code, a message and a domain.
 */
public class AdError {
}
