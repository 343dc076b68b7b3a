/*
 * Stand-in for the native ad banners of the location list: ads are not part of this build, so it
 * shows nothing and the list has no ad rows.
 */
package yo.app.view.ads

/**
 * It has no members, so making one shows nothing.
 */
class NativeBannerViewController(val personalizedAdsEnabled: Boolean)
