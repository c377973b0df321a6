/*
 * Stand-in for androidx.activity's OnBackPressedCallback (androidx is not served
 * by any reachable registry): a Back handler that the dispatcher calls while enabled.
 */
package androidx.activity;

public abstract class OnBackPressedCallback {
    /**
     * Fixed here; androidx lets setEnabled change it later.
     */
    private final boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public abstract void handleOnBackPressed();
}
