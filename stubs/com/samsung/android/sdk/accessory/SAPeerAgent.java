/*
 * Stand-in for the Samsung Accessory SDK's peer agent: the watch side of the link (a device, not
 * rebuilt here), described by its profile version and its product id.
 */
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
    private final String profileVersion;
    private final Accessory accessory;

    public SAPeerAgent(String profileVersion, String productId) {
        this.profileVersion = profileVersion;
        this.accessory = new Accessory(productId);
    }

    public String getProfileVersion() {
        return profileVersion;
    }

    public Accessory getAccessory() {
        return accessory;
    }

    /** The watch the peer agent runs on. */
    public static class Accessory {
        private final String productId;

        Accessory(String productId) {
            this.productId = productId;
        }

        public String getProductId() {
            return productId;
        }
    }
}
