/*
 * Local callback run when a button is clicked, with no arguments.
 */
package com.uc.addon.sdk.remote.protocol;

public interface ButtonClickListener {
    void onClick();
}
