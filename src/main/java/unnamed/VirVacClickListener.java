/*
 * Toggles MainActivity.vaccineMode and shows the matching image on the tapped button.
 * GameClickListener reads the mode to decide whether a tap opens or flags.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.vseeker.MainActivity;

/** Switches a tap between opening (virus, image vir) and flagging (vaccine, image vac). */
public class VirVacClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final Drawable vir, vac;

    // bindViews shows vir before it sets this listener, so the mode starts as virus.
    public VirVacClickListener(MainActivity activity, Drawable vir, Drawable vac) {
        this.activity = activity;
        this.vir = vir;
        this.vac = vac;
        // Creating a listener always resets the mode to virus, which opens cells.
        activity.vaccineMode = false;
    }

    @Override
    public void onClick(View v) {
        // The clicked view must be an ImageButton for the image swap to work.
        activity.vaccineMode = !activity.vaccineMode;
        ((ImageButton) v).setImageDrawable(activity.vaccineMode ? vac : vir);
    }
}
