/*
 * Stand-in for androidx.activity's OnBackPressedDispatcher (androidx is not served
 * by any reachable registry): the last enabled callback added handles Back; with
 * none, the platform's default Back runs.
 */
package androidx.activity;

import java.util.ArrayList;
import java.util.List;

public final class OnBackPressedDispatcher {
    private final Runnable fallback;
    private final List<OnBackPressedCallback> callbacks = new ArrayList<>();

    OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** The owner's lifecycle is not followed here: a callback stays until the activity ends. */
    public void addCallback(ComponentActivity owner, OnBackPressedCallback callback) {
        callbacks.add(callback);
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).isEnabled()) {
                callbacks.get(i).handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
