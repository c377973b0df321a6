/*
 * Stand-in for androidx.activity's ComponentActivity (androidx is not served by
 * any reachable registry): an Activity that routes Back to its dispatcher.
 */
package androidx.activity;

import android.app.Activity;

/**
 * Only an Activity here; androidx's ComponentActivity also provides a Lifecycle and ViewModels.
 */
public class ComponentActivity extends Activity {
    private final OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(super::onBackPressed);

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return dispatcher;
    }

    @Override
    public void onBackPressed() {
        dispatcher.onBackPressed();
    }
}
