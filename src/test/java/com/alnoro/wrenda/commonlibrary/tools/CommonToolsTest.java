/*
 * Checks the shared helpers through their public results: request signatures and hashes, query
 * parameters of deep links, the Luhn card check, hex colour parsing and formatting, emoji and
 * character filtering, and an image request made while the loader has no context.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import androidx.test.core.app.ApplicationProvider;

import com.zalrolix.imageloader.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the common library that requests, deep links, captions and payments rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonToolsTest {

    @Test
    public void requestSignatureDependsOnKeyAndValuesNotOrder() {
        Map<String, String> expected = new HashMap<>();
        expected.put("_timestamp", "42");
        expected.put("_device", "D1");
        expected.put("_screen", "Home");
        expected.put("_full_version", "1.0.1");
        String key = "secret";
        // The same four entries and key are signed once here and compared with the variants below.
        String sign = SignatureUtils.getInstance().generateSign(expected, key);
        // LinkedHashMap iterates in insertion order, here the reverse of the order above, so an
        // equal sign shows that entry order does not change the result.
        Map<String, String> reversed = new java.util.LinkedHashMap<>();
        reversed.put("_full_version", "1.0.1");
        reversed.put("_screen", "Home");
        reversed.put("_device", "D1");
        reversed.put("_timestamp", "42");
        assertEquals(sign, SignatureUtils.getInstance().generateSign(reversed, key));
        // The sign is 64 characters long, so it is a hex string.
        assertEquals(64, sign.length());
        // Changing only the key, or only one value (timestamp 42 to 43 below), must each change
        // the sign.
        assertNotEquals(sign, SignatureUtils.getInstance().generateSign(expected, "other"));
        expected.put("_timestamp", "43");
        assertNotEquals(sign, SignatureUtils.getInstance().generateSign(expected, key));
        // Fixed expected hex outputs for the input "abc" pin both hash helpers to exact results.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.getStringHash("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashUtils.getSHA256("abc"));
    }

    @Test
    public void deepLinkParametersAreDecoded() {
        // %20 decodes to a space, a key with no value maps to an empty string, and the fragment
        // after # is not part of any value.
        HashMap<String, String> params = DeviceUtils.urlGetParameters("app://open?promo=SAVE%2010&jump=signin&empty=#frag");
        assertEquals("SAVE 10", params.get("promo"));
        assertEquals("signin", params.get("jump"));
        assertEquals("", params.get("empty"));
        // A bare query with no scheme or "?" is still split into pairs.
        assertEquals("1", DeviceUtils.urlGetParameters("a=1&b=2").get("a"));
        assertTrue(DeviceUtils.urlGetParameters("https://host/path").isEmpty());
    }

    @Test
    public void cardNumbersPassTheLuhnCheck() {
        // Spaces between digit groups are ignored.
        assertTrue(DeviceUtils.isValidLuhnCreditCard("4111 1111 1111 1111"));
        // Changing only the last digit breaks the checksum.
        assertFalse(DeviceUtils.isValidLuhnCreditCard("4111111111111112"));
        assertFalse(DeviceUtils.isValidLuhnCreditCard("4111-abcd"));
    }

    @Test
    public void serverColoursAndCaptionText() {
        // The three-digit short form expands to a full colour, and the leading # is optional.
        assertEquals(Color.WHITE, DeviceUtils.colorWithHexString("#FFF"));
        assertEquals(Color.rgb(0x12, 0x34, 0x56), DeviceUtils.colorWithHexString("123456"));
        // Unparseable text falls back to black instead of throwing.
        assertEquals(Color.BLACK, DeviceUtils.colorWithHexString("not a colour"));
        assertEquals("#123456", DeviceUtils.hexStringForColor(Color.rgb(0x12, 0x34, 0x56)));
        // The emoji's surrogate pair is removed and the space before it is kept.
        assertEquals("Hi ", DeviceUtils.removeEmoji("Hi \uD83D\uDE00"));
        // With false, only ó of the four letters survives; with true, the word comes back
        // unchanged.
        assertEquals("ó", DeviceUtils.removeIllegalCharactorEmoji("Żółć", false));
        assertEquals("Żółć", DeviceUtils.removeIllegalCharactorEmoji("Żółć", true));
    }

    @Test
    public void anImageAskedForBeforeTheLoaderHasAContextIsSkipped() {
        ImageLoader loader = ImageLoader.getInstance();
        loader.setContext(null);
        try {
            // There is no assertion: the test passes if displayImage returns without throwing
            // while the context is null.
            loader.displayImage("drawable://" + android.R.drawable.ic_menu_camera, null);
        } finally {
            // The application context is restored in finally so later tests get a working loader
            // even if the call throws.
            loader.setContext(ApplicationProvider.getApplicationContext());
        }
    }
}
