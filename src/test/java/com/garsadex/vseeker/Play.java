/*
 * Lets a person drive the game. play() builds the launch intent, prints a legend and the action
 * list, starts the activity, then reads standard input one line at a time, skipping blanks and #
 * lines and stopping at quit or end of input. act() maps each line's first word to a touch, a
 * dialog control, the back key, a rotation, a time jump or a screenshot, then lets the main looper
 * run. show() prints the board as characters, a status line, any open dialog's texts and any new
 * toast. startIntent is kept so relaunch repeats the first launch, and toasts counts the toasts
 * already printed.
 */
package com.garsadex.vseeker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The host's part, for a person: launches MainActivity in Robolectric as the launcher icon does
 * (the "difficulty" extra from -Ddifficulty=1..3), then takes one action a line from standard
 * input and prints what the screen shows. Not run by mvn test (its name is not a test's).
 */
public class Play extends GameTestBase {
    /**
     * The same text serves as the help line and as the reply to an unknown action.
     */
    private static final String ACTIONS = "tap R C | long R C | touch ID | click ID | type ID TEXT | back"
            + " | rotate 0-3 | away [S] | relaunch | wait S | shot FILE.png | quit";
    /**
     * CELLS and CELL_CHARS run in parallel: the drawable at index i prints as the character at i,
     * so cell3 prints as F.
     */
    private static final int[] CELLS = {R.drawable.cell1, R.drawable.cell2, R.drawable.cell3,
            R.drawable.cell4, R.drawable.cell5, R.drawable.cell6};
    private static final String CELL_CHARS = "#.F*Xx";

    private Intent startIntent;
    /**
     * The number of toasts already printed, so each one is reported only once.
     */
    private int toasts;

    @Test
    public void play() throws IOException {
        startIntent = new Intent(Intent.ACTION_MAIN);
        // Without the property the intent carries no extra, as from the launcher icon; a value
        // that is not a number throws NumberFormatException here, outside the loop's catch, and
        // ends the run.
        String difficulty = System.getProperty("difficulty", "");
        if (!difficulty.isEmpty()) {
            startIntent.putExtra("difficulty", Integer.parseInt(difficulty));
        }
        System.out.println("cells: # closed, . or 1-8 opened, F flag, * mine, X the mine hit, x wrong flag");
        System.out.println("actions: " + ACTIONS);
        start(startIntent);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of three keeps spaces inside type's TEXT: "type nameEdit a b" gives type,
            // nameEdit and "a b"; a blank line trims to "" and splits to one empty word.
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            } else if (words[0].equals("quit")) {
                break;
            }
            System.out.println("> " + line.trim());
            // A bad number, a missing word (ArrayIndexOutOfBoundsException), a wrong cast or an
            // unknown view is a RuntimeException; it is reported and the screen is not printed
            // again.
            try {
                if (!act(words)) {
                    System.out.println("no such action: " + words[0] + " (" + ACTIONS + ")");
                    continue;
                }
            } catch (RuntimeException e) {
                System.out.println("cannot do that: " + e.getMessage());
                continue;
            }
            show();
        }
    }

    private boolean act(String[] w) throws IOException {
        // When a dialog is showing, named views are looked up in it and shot draws it; otherwise
        // the activity is used.
        Dialog dialog = activity.dialog != null && activity.dialog.isShowing() ? activity.dialog : null;
        switch (w[0]) {
            case "tap":
                tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "long":
                longPress(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "touch":
                View control = view(w[1], dialog);
                long now = SystemClock.uptimeMillis();
                // A down and then an up 100 ms later at (1, 1), dispatched straight to the
                // control, so the pressed state in between can be printed.
                control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                System.out.println("(down: pressed " + control.isPressed() + ")");
                control.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1, 1, 0));
                break;
            case "click":
                view(w[1], dialog).performClick();
                break;
            case "type":
                ((EditText) view(w[1], dialog)).setText(w.length > 2 ? w[2] : "");
                break;
            case "back":
                back();
                break;
            case "rotate":
                // Masking with 3 keeps the two low bits, so 5 becomes 1 and -1 becomes 3.
                int rotation = Integer.parseInt(w[1]) & 3;
                RuntimeEnvironment.setQualifiers(rotation % 2 == 0 ? "+port" : "+land");
                shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
                controller.recreate();
                // recreate builds a new activity object, so the field must be reassigned before
                // show reads buttons from it.
                activity = controller.get();
                break;
            case "away":
                controller.pause().stop();
                // With no S given, the activity is only stopped and restarted, with no time
                // passing.
                idle(Duration.ofSeconds(w.length > 1 ? Long.parseLong(w[1]) : 0));
                controller.restart().resume();
                break;
            case "relaunch":
                start(startIntent);
                break;
            case "wait":
                idle(Duration.ofSeconds(Long.parseLong(w[1])));
                break;
            case "shot":
                // A dialog has its own window apart from the activity's, so its decor view is
                // drawn instead.
                View top = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
                // The bitmap takes the decor view's laid-out size; PNG is lossless, so the quality
                // of 100 has no effect.
                Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
                top.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(w[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("wrote " + w[1]);
                break;
            default:
                return false;
        }
        // Runs whatever the action posted to the main looper without moving the clock.
        idle(Duration.ZERO);
        return true;
    }

    private View view(String name, Dialog dialog) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // getIdentifier returns 0 for an unknown name, and that case gives the same error as a
        // view not on screen.
        View view = id == 0 ? null : dialog != null ? dialog.findViewById(id) : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on the screen");
        }
        return view;
    }

    // Background work (the ranking submission) gets a moment of real time before the main
    // looper runs what it posted.
    private void idle(Duration duration) {
        try {
            // A zero duration skips the sleep; any other sleeps 300 ms of wall time whatever its
            // length, and the looper clock then moves by the full duration.
            Thread.sleep(duration.isZero() ? 0 : 300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void show() {
        // Drains every started activity so each one prints once; once the game is finishing, an
        // intent naming a component is handed to start, so play goes on with it.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + next + (next.getExtras() != null ? " " + next.getExtras() : ""));
            if (activity.isFinishing() && next.getComponent() != null) {
                start(next);
            }
        }
        // Still finishing means no intent took its place, so leave() runs and no board is printed
        // until relaunch.
        if (activity.isFinishing()) {
            leave();
            System.out.println("the game has left; relaunch starts it again");
            return;
        }
        StringBuilder board = new StringBuilder();
        for (Button[] row : activity.buttons) {
            for (Button cell : row) {
                String text = cell.getText().toString();
                // The background's source resource id identifies the drawable.
                int drawable = shadowOf(cell.getBackground()).getCreatedFromResId();
                int index = Arrays.stream(CELLS).boxed().toList().indexOf(drawable);
                // Text wins over the drawable, so numbers print as they are; a drawable not in
                // CELLS prints as ?, and cell5, at index 4, prints as X.
                board.append(!text.isEmpty() ? text : index < 0 ? "?" : CELL_CHARS.charAt(index));
            }
            board.append('\n');
        }
        System.out.print(board);
        ViewGroup layout = activity.findViewById(R.id.rl);
        boolean overlay = false;
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only a direct child of rl whose class is exactly ImageView counts as the overlay; a
            // subclass would not match.
            overlay |= layout.getChildAt(i).getClass() == ImageView.class;
        }
        System.out.println("counter " + activity.bombsLeftText.getText() + " | timer " + activity.timer.getText()
                + " | " + (activity.vaccineMode ? "vac" : "vir") + " | minus " + onOff(activity.minusButton)
                + " | more " + onOff(activity.moreButton) + " | cell " + MainActivity.cellSize + "px"
                + (overlay ? " | virus overlay up" : ""));
        if (activity.dialog != null && activity.dialog.isShowing()) {
            StringBuilder words = new StringBuilder("dialog:");
            words(activity.dialog.getWindow().getDecorView(), words);
            System.out.println(words);
        }
        // The toast count only grows, so comparing it with toasts finds new ones; if several
        // arrived together, only the latest text is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String onOff(View control) {
        return control.isEnabled() ? "on" : "off";
    }

    // Each shown text of the dialog, a check box or radio button with its state, a field with its
    // error, and <id> where it can be clicked or typed into.
    private void words(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                words(group.getChildAt(i), out);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append(' ');
            // CompoundButton is a TextView too, so it is tested inside this branch to put its
            // check state before its text.
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
            }
            out.append(view instanceof EditText ? "[" + text.getText() + "]" : text.getText());
            if (text.getError() != null) {
                out.append(" (").append(text.getError()).append(')');
            }
            if (view instanceof Button || view instanceof EditText) {
                // The entry name is the ID that click, touch and type accept.
                out.append('<').append(activity.getResources().getResourceEntryName(view.getId())).append('>');
            }
        }
    }
}
