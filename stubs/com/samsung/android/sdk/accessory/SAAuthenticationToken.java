/*
 * Stand-in for the Samsung Accessory SDK's authentication token (the watch link is a device, not
 * rebuilt here); the stand-in link never authenticates, so it holds nothing.
 */
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
