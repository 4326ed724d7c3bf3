/*
 * Re-applies immersive fullscreen whenever the system reports that the fullscreen bit was cleared.
 */
package unnamed;

import android.view.View;

import com.garsadex.vseeker.MainActivity;

/** When the system bars come back, hides them again with the flags that onResume sets. */
public class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    private final MainActivity activity;

    public SystemUiVisibilityListener(MainActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only a cleared fullscreen bit triggers this. The callback that follows the re-hide has
        // the bit set and does nothing, so the two never loop. Sticky immersive mode lets a swipe
        // show the bars briefly.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            activity.decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
