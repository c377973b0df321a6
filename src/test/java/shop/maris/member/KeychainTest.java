/*
 * Checks the keychain calls on the object the shell adds to its WebView under __marisBridge.
 * Records are stored, listed, read and removed by id, and wrap/unwrap seal bytes under a device
 * key. Each test gets its surface from a freshly launched activity through Start, so a second
 * launch shows what outlives the first activity. The provider named AndroidKeyStore is added
 * before each test and removed after it.
 */
package shop.maris.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import device.keystore.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeychainTest {

    @Before
    public void installDeviceKeyStore() {
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @After
    public void removeDeviceKeyStore() {
        // Removing the provider leaves the stub's static key map in place, so a device key made in
        // one test is still there for later tests in the same JVM.
        Security.removeProvider("AndroidKeyStore");
    }

    private static MainActivity.BridgeSurface keychain() throws Exception {
        // Each call launches a new activity; the cast throws ClassCastException if the object
        // under this name is of another type.
        return (MainActivity.BridgeSurface) Start.surface(Start.launch(), "__marisBridge");
    }

    private static String b64(String text) {
        // NO_WRAP gives one line with no trailing newline, so encoded strings compare exactly.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void recordsAreListedInOrderAndOutliveTheActivity() throws Exception {
        MainActivity.BridgeSurface first = keychain();
        // A set on an id that held nothing must answer the text "null".
        assertEquals("null", first.set("5Grw", "{\"name\":\"main\"}"));
        first.set("5FHn", "{\"name\":\"savings\"}");
        // list answers a JSON array of the stored record strings, in the order they were first
        // set.
        JSONArray listed = new JSONArray(first.list());
        assertEquals("{\"name\":\"main\"}", listed.getString(0));
        assertEquals("{\"name\":\"savings\"}", listed.getString(1));

        MainActivity.BridgeSurface second = keychain();
        assertEquals("{\"name\":\"savings\"}", second.get("5FHn"));
        second.remove("5Grw");
        // The single record comes back as a JSON string inside the array, which is why its quotes
        // are escaped.
        assertEquals("[\"{\\\"name\\\":\\\"savings\\\"}\"]", second.list());
    }

    @Test
    public void wrapSealsUnderTheDeviceKeyAndUnwrapRefusesChangedBlobs() throws Exception {
        MainActivity.BridgeSurface keychain = keychain();
        // "twelve bytes" is 12 ASCII bytes, and "other bytes!" below is also 12, so the failing
        // unwrap differs only in content, not in length.
        String iv = b64("twelve bytes");
        String sealed = keychain.wrap(b64("seed phrase"), iv);
        assertNotEquals(b64("seed phrase"), sealed);
        // Unwrapping through a newly launched surface shows the device key is found again, not
        // held by the first surface object.
        assertEquals(b64("seed phrase"), keychain().unwrap(sealed, iv));
        assertEquals("android-keystore-shop.maris.member.devicekey", keychain.deviceKeyId());

        byte[] changed = Base64.decode(sealed, Base64.NO_WRAP);
        // Flips the lowest bit of the first byte; any exception from unwrap satisfies the
        // assertion.
        changed[0] ^= 1;
        assertThrows(Exception.class,
                () -> keychain.unwrap(Base64.encodeToString(changed, Base64.NO_WRAP), iv));
        assertThrows(Exception.class, () -> keychain.unwrap(sealed, b64("other bytes!")));
    }
}
