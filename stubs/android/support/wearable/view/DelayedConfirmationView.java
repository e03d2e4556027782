/*
 * A small stand-in for the Wearable Support Library's DelayedConfirmationView
 * (com.google.android.support:wearable), written for this project because the registry here does
 * not serve that library. The app only implements its listener (MainActivity) and never shows the
 * view, so this holds the listener interface alone.
 */
package android.support.wearable.view;

import android.view.View;

public final class DelayedConfirmationView {

    private DelayedConfirmationView() {
    }

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }
}
