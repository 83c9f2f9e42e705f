// Stand-in for Google Mobile Ads, an ad service that is not served here: the banner view is only imported.
package com.google.android.gms.ads;

/**
 * Unlike the real AdView, which is a view group, this is a plain object and cannot be placed in a
 * layout.
 */
public class AdView {
}
