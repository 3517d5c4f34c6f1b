/*
 * Stand-in for the Samsung Accessory SDK, the link to the watch (a device, not rebuilt here). Its
 * initialisation always succeeds.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
