/*
 * Sends the system back press to MainActivity's exit dialog, so the activity does not close at
 * once.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;

import com.garsadex.vseeker.MainActivity;

/** Back asks, through the exit dialog, whether to save the game before leaving. */
public class BackPressedCallback extends OnBackPressedCallback {
    private final MainActivity activity;

    public BackPressedCallback(MainActivity activity, int kind) {
        // Enabled from the start, so it takes every back press while it is registered.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.showExitDialog();
    }
}
