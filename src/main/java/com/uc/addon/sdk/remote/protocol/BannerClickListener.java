/*
 * Local callback for a banner: a click with an index, or dismissal.
 */
package com.uc.addon.sdk.remote.protocol;

public interface BannerClickListener {
    void onBannerClick(int index);

    void onBannerDismiss();
}
