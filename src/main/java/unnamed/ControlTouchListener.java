/*
 * Drives the four bar controls. The touch handler keeps the pressed look and, when the finger
 * lifts, dispatches by control number. Reset rebuilds the game model and the board views and
 * removes the loss overlay. Resize changes the static cellSize, rebuilds the board and swaps which
 * of minus and more is enabled. Options stores a dialog in activity.dialog, and
 * DialogButtonListener handles its OK and Cancel with codes 6 and 1.
 */
package unnamed;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.garsadex.vseeker.MainActivity;
import com.garsadex.vseeker.R;

import java.util.Objects;

/**
 * A control of the game's bar: it shows the press while the finger is down and acts when it
 * lifts: 0 reset, 1 options, 2 minus (fit the board to the screen), 3 more (the level's size).
 * A disabled control gets no touches.
 */
public class ControlTouchListener implements View.OnTouchListener {
    private final MainActivity activity;
    private final int control;

    public ControlTouchListener(MainActivity activity, int control) {
        this.activity = activity;
        this.control = control;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for every event keeps this listener as the target of the whole gesture,
        // so it receives the UP. The action runs on UP wherever the finger ends, and CANCEL only
        // clears the pressed look.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                act();
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                break;
        }
        return true;
    }

    private void act() {
        switch (control) {
            case 0:
                reset();
                break;
            case 1:
                showOptionsDialog();
                break;
            case 2:
            case 3:
                resize(control == 2);
                break;
        }
    }

    // A new game at the same level and cell size, still until the first touch.
    private void reset() {
        activity.resetGame();
        activity.placeMines();
        activity.countNeighbours();
        activity.boardLayout.removeAllViews();
        activity.createBoard();
        // The counter shows the full mine count in three digits, for example 15 as 015.
        activity.bombsLeftText.setText(String.format("%03d", activity.bombCount));
        // Stopping the timer and rebasing it to now makes it show 00:00 and stay there until a tap
        // starts it again.
        activity.timer.stop();
        activity.timer.setBase(SystemClock.elapsedRealtime());
        activity.onWin = false;
        // the virus overlay of a lost game is the only plain ImageView on the screen
        RelativeLayout layout = activity.findViewById(R.id.rl);
        // The loop walks from the last child down, so a removal does not shift children that are
        // still to be checked. The exact class test spares subclasses of ImageView, such as
        // ImageButton.
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            if (layout.getChildAt(i).getClass() == ImageView.class) {
                layout.removeViewAt(i);
            }
        }
    }

    // Stretched cells make the board's count along the short side fill it, as loadSettings
    // restores them; otherwise the level's own size, as loadSettings gives it.
    private void resize(boolean stretch) {
        // For example, in portrait with screenWidth 1080 and 15 columns, each cell becomes 72
        // pixels. In landscape the rows divide screenHeight instead. Integer division drops the
        // remainder.
        activity.stretched = stretch;
        if (stretch) {
            MainActivity.cellSize = activity.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                    ? MainActivity.screenWidth / activity.columnCount
                    : MainActivity.screenHeight / activity.rowCount;
        } else {
            // Unstretched sizes in dp depend on isTablet and difficulty. A value of 0 gives 37 at
            // any level. A value of 1 gives 45 at difficulty 2 and 50 otherwise. Any other value
            // gives 55 or 60 in the same way.
            int size = activity.getResources().getInteger(R.integer.isTablet);
            MainActivity.cellSize = MainActivity.dpToPx(size == 0 ? 37
                    : MainActivity.difficulty == 2 ? (size == 1 ? 45 : 55) : (size == 1 ? 50 : 60));
        }
        // The board is rebuilt at the new cellSize, and opened cells keep showing, as ControlsTest
        // checks.
        activity.boardLayout.removeAllViews();
        activity.createBoard();
        // Exactly one of the two controls is enabled after a resize, so minus and more alternate.
        enable(activity.minusButton, !stretch);
        enable(activity.moreButton, stretch);
    }

    private static void enable(View control, boolean enabled) {
        control.setEnabled(enabled);
        // A disabled control is also dimmed to 60% opacity.
        control.setAlpha(enabled ? 1f : .6f);
    }

    private void showOptionsDialog() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options);
        // requireNonNull fails at once if the dialog has no window. The transparent background
        // leaves only what the layout itself draws.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        RadioGroup level = dialog.findViewById(R.id.level);
        // difficulty is 1-based and indexes the group's children in order, so difficulty 3 checks
        // the third radio button.
        level.check(level.getChildAt(MainActivity.difficulty - 1).getId());
        ((CheckBox) dialog.findViewById(R.id.custom)).setChecked(MainActivity.customGame);
        ((CheckBox) dialog.findViewById(R.id.sounds)).setChecked(MainActivity.soundsOn);
        ((CheckBox) dialog.findViewById(R.id.vibration)).setChecked(MainActivity.vibrationOn);
        dialog.findViewById(R.id.ok).setOnClickListener(new DialogButtonListener(activity, 6));
        dialog.findViewById(R.id.cancel).setOnClickListener(new DialogButtonListener(activity, 1));
        // The dialog is stored before it is shown, so DialogButtonListener can read its checkboxes
        // through activity.dialog.
        activity.dialog = dialog;
        dialog.show();
        // Touches outside the window no longer close it.
        dialog.setCanceledOnTouchOutside(false);
    }
}
