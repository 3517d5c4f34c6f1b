/*
 * Tests DeviceName under Robolectric by setting Build's brand and model, then checking the short
 * and full display names, their URL-encoded forms, the brand-and-model fallback, and watch names
 * worked out from a model code alone.
 */
package app.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceNameTest {

    /** Sets the phone's brand and model and forgets the names worked out before. */
    private static void phone(String brand, String model) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
        // DeviceName keeps both names in static fields, so they are cleared here; otherwise the
        // next phone() call would still read the previous device's names.
        ReflectionHelpers.setStaticField(DeviceName.class, "cachedFullName", null);
        ReflectionHelpers.setStaticField(DeviceName.class, "cachedShortName", null);
    }

    @Test
    public void phoneNamesComeFromBrandAndModel() {
        phone("samsung", "SM-G975F");
        assertEquals("Galaxy S10+", DeviceName.getDeviceName(false));
        // The full form adds the region and then the model code in brackets after the short name.
        assertEquals("Galaxy S10+ (Europe) (SM-G975F)", DeviceName.getDeviceName(true));
        // Encoding escapes the plus as %2B, as in a URL query string.
        assertEquals("Galaxy S10%2B", DeviceName.getEncodedDeviceName(false));

        phone("google", "Pixel 4");
        assertEquals("Google Pixel 4", DeviceName.getDeviceName(true));

        phone("OPPO", "CPH9999");
        assertEquals("Oppo", DeviceName.getDeviceName(false));
        assertEquals("Oppo (CPH9999)", DeviceName.getDeviceName(true));
    }

    @Test
    public void unknownBrandOrTooShortModelFallsBackToBrandAndModel() {
        phone("A&B", "X+1");
        // An unrecognised brand falls back to brand and model joined by a bullet; the encoded form
        // escapes & and + but leaves the bullet as it is.
        assertEquals("A&B \u2022 X+1", DeviceName.getDeviceName(true));
        assertEquals("A%26B \u2022 X%2B1", DeviceName.getEncodedDeviceName(true));

        // A model this short takes the same fallback even though the brand is known.
        phone("samsung", "SM");
        assertEquals("samsung \u2022 SM", DeviceName.getDeviceName(false));
    }

    @Test
    public void watchNamesComeFromTheModelCode() {
        assertEquals("Galaxy Watch 46mm 4G", DeviceName.getModelDisplayName("SM-R805", true));
        assertEquals("Galaxy Watch", DeviceName.getModelDisplayName("SM-R805", false));
        assertEquals("Gear S2 Classic", DeviceName.getModelDisplayName("SM-R732", true));
        assertEquals("Gear S2", DeviceName.getModelDisplayName("SM-R732", false));
        // An unknown watch code comes back unchanged, and an empty code stays empty.
        assertEquals("SM-R999", DeviceName.getModelDisplayName("SM-R999", true));
        assertEquals("", DeviceName.getModelDisplayName("", true));
    }
}
