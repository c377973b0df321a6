/*
 * Stores one JSON text per account in an app-private SharedPreferences file and exposes those
 * records, together with device-key wrapping, to page script. install() injects a promise-based
 * shim whose methods call the same-named methods on a script object called __marisBridge. set and
 * remove update both the record under keystore.<ss58> and a JSON array of keys under __index, and
 * list() walks that index in insertion order. deviceKeyId, wrap and unwrap pass straight through
 * to one DeviceKeyStore instance.
 */
package shop.maris.member;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Backs the WebView's `MarisNativeKeychain` API with a private SharedPreferences
 * store. Each key is kept as a single JSON entry under a namespaced preference
 * name, plus an index of keys so `list()` can enumerate accounts.
 */
public final class NativeKeychainBridge {

    private static final String PREFS = "shop.maris.member.keystore";
    private static final String INDEX_KEY = "__index";

    private final SharedPreferences prefs;
    private final DeviceKeyStore deviceKey = new DeviceKeyStore();

    NativeKeychainBridge(BridgeActivity activity) {
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Evaluates the keychain shim in the WebView. The shim exposes
     * `window.MarisNativeKeychain` as a promise-based API that forwards each
     * call to the `__marisBridge` object.
     */
    void install(WebView webView) {
        // The __version check makes re-evaluation on the same page a no-op. list accepts either a
        // real array or JSON text and rejects with MarisNativeBadListing when parsing fails. Every
        // argument is coerced with String(), so undefined reaches Java as "undefined".
        String js =
            "(function(){" +
            "var b = window.MarisNativeKeychain;" +
            "if (b && b.__version === 2) return;" +
            "window.MarisNativeKeychain = {" +
            "  __version: 2," +
            "  list: function(){" +
            "    var raw = __marisBridge.list();" +
            "    if (Array.isArray(raw)) return Promise.resolve(raw);" +
            "    try { return Promise.resolve(JSON.parse(String(raw))); }" +
            "    catch (e) { return Promise.reject(new Error('MarisNativeBadListing')); }" +
            "  }," +
            "  get: function(ss58){ return Promise.resolve(__marisBridge.get(String(ss58))); }," +
            "  set: function(ss58, json){ return Promise.resolve(__marisBridge.set(String(ss58), String(json))); }," +
            "  remove: function(ss58){ return Promise.resolve(__marisBridge.remove(String(ss58))); }," +
            "  deviceKeyId: function(){ return Promise.resolve(__marisBridge.deviceKeyId()); }," +
            "  wrap: function(p, n){ return Promise.resolve(__marisBridge.wrap(String(p), String(n))); }," +
            "  unwrap: function(c, n){ return Promise.resolve(__marisBridge.unwrap(String(c), String(n))); }" +
            "};" +
            "})();";
        webView.evaluateJavascript(js, null);
    }

    String list() {
        List<String> keys = index();
        JSONArray out = new JSONArray();
        for (String ss58 : keys) {
            String blob = prefs.getString(recordKey(ss58), null);
            // Records are put as strings, so the result is an array of JSON strings such as
            // ["{\"a\":1}"], not nested objects; indexed keys without a record are skipped.
            if (blob != null) out.put(blob); // raw JSON string entry
        }
        return out.toString();
    }

    String get(String ss58) {
        return prefs.getString(recordKey(ss58), null);
    }

    String set(String ss58, String json) {
        // The record is committed synchronously before the index changes, so any key that list()
        // finds already has its entry.
        prefs.edit().putString(recordKey(ss58), json).commit();
        List<String> keys = index();
        // The contains check keeps keys unique, and overwriting an existing account leaves its
        // place in the order unchanged.
        if (!keys.contains(ss58)) {
            keys.add(ss58);
            writeIndex(keys);
        }
        return "null";
    }

    String remove(String ss58) {
        prefs.edit().remove(recordKey(ss58)).commit();
        List<String> keys = index();
        // remove(Object) drops only the first match, and the index is rewritten even when the key
        // was not present.
        keys.remove(ss58);
        writeIndex(keys);
        return "null";
    }

    String deviceKeyId() {
        return deviceKey.deviceKeyId();
    }

    String wrap(String dataB64, String ivB64) throws Exception {
        return deviceKey.wrap(dataB64, ivB64);
    }

    String unwrap(String blobB64, String ivB64) throws Exception {
        return deviceKey.unwrap(blobB64, ivB64);
    }

    private static String recordKey(String ss58) {
        // For example, "5Abc" maps to "keystore.5Abc", and no record name can equal "__index".
        return "keystore." + ss58;
    }

    /**
     * Returns a new mutable list on every call. A missing or unparsable index yields an empty
     * list, so the next set or remove writes an index holding only that call's change.
     */
    private List<String> index() {
        List<String> out = new ArrayList<>();
        String raw = prefs.getString(INDEX_KEY, null);
        if (raw == null) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        } catch (Exception ignored) { /* index corrupt → treat as empty */ }
        return out;
    }

    private void writeIndex(List<String> keys) {
        JSONArray arr = new JSONArray();
        for (String k : keys) arr.put(k);
        prefs.edit().putString(INDEX_KEY, arr.toString()).commit();
    }
}
