/*
 * Handles every dialog button by its code. The exit dialog's buttons clear onExit, may save, and
 * may finish the activity. The win dialogs' buttons clear onWin or open the store page. The
 * options OK applies the checkboxes. All of them act on activity.dialog, so the dialog that is
 * showing must be the one stored there.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.garsadex.vseeker.MainActivity;
import com.garsadex.vseeker.R;

/**
 * The buttons of the dialog that is up (activity.dialog): 0 no, 1 cancel, 5 yes of the exit
 * dialog; 2 cancel, 3 OK, 4 rate of the win dialogs; 6 OK of the options dialog.
 */
public class DialogButtonListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int button;

    public DialogButtonListener(MainActivity activity, int button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        switch (button) {
            // Yes saves into the slot of the current level, for example WM at difficulty 2. A
            // custom game uses the empty slot.
            case 5:
                // the slots that loadSettings reads back as "saved" + slot
                activity.saveState(MainActivity.customGame ? "" : new String[]{"WE", "WM", "WD"}[MainActivity.difficulty - 1]);
                // falls through: leave, as no does
            case 0:
                activity.onExit = false;
                activity.dialog.dismiss();
                activity.finish();
                break;
            case 1:
                activity.onExit = false;
                activity.dialog.dismiss();
                break;
            case 2:
            case 3:
                activity.onWin = false;
                activity.dialog.dismiss();
                break;
            case 4:
                // Rate opens the market details page of this app's package and leaves the dialog
                // up.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
                break;
            case 6:
                applyOptions();
                break;
        }
    }

    // Sounds and vibration apply at once; a new level or custom choice starts the game afresh, as
    // a caller starts MainActivity.
    private void applyOptions() {
        // All views are looked up in activity.dialog, which ControlTouchListener stored when it
        // showed the options.
        RadioGroup level = activity.dialog.findViewById(R.id.level);
        CheckBox custom = activity.dialog.findViewById(R.id.custom),
                sounds = activity.dialog.findViewById(R.id.sounds),
                vibration = activity.dialog.findViewById(R.id.vibration);
        MainActivity.soundsOn = sounds.isChecked();
        MainActivity.vibrationOn = vibration.isChecked();
        // apply writes the preferences in the background, but the statics already hold the new
        // values.
        activity.prefs.edit().putBoolean("sounds", MainActivity.soundsOn)
                .putBoolean("vibration", MainActivity.vibrationOn).apply();
        activity.dialog.dismiss();
        // The position of the checked radio button, counted from 1, is the chosen level. For
        // example, the third button gives 3.
        int chosen = level.indexOfChild(level.findViewById(level.getCheckedRadioButtonId())) + 1;
        // Nothing restarts when both the level and the custom choice are unchanged, so changing
        // only sounds or vibration keeps the running game.
        if (chosen != MainActivity.difficulty || custom.isChecked() != MainActivity.customGame) {
            MainActivity.customGame = custom.isChecked();
            if (MainActivity.customGame) {
                // Only a custom game stores the chosen level in the preferences. The new activity
                // also gets it as the difficulty extra, and finish closes this one, so only the
                // restarted game remains.
                activity.prefs.edit().putInt("difficulty", chosen).apply();
            }
            activity.startActivity(new Intent(activity, MainActivity.class).putExtra("difficulty", chosen));
            activity.finish();
        }
    }
}
