/*
 * Shared setup for the game tests. Each test starts MainActivity through an intent, acts on its
 * views, and lets the paused main looper run queued work with idle or passSeconds. Static state is
 * reset before each test, and the activity is torn down after it and before any new start, so one
 * test can restart the game. Helpers read what cells show through drawable shadows and pick cells
 * by reading activity.cells.
 */
package com.garsadex.vseeker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Starts MainActivity as the launcher does and drives its real views. */
@RunWith(RobolectricTestRunner.class)
// a shown window, so that the timer runs
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void clearStatics() {
        // the game keeps these static, and one test process runs many games
        MainActivity.customGame = false;
        MainActivity.firstResume = true;
    }

    @After
    public void leave() {
        // Skipped when nothing was started or the activity is already destroyed; otherwise it runs
        // the lifecycle down to destroy.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity start(Integer difficulty) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // A null level leaves the extra out, as a plain launcher start does.
        if (difficulty != null) {
            intent.putExtra("difficulty", difficulty);
        }
        return start(intent);
    }

    protected MainActivity start(Intent intent) {
        // The component is set explicitly, so intents from getNextStartedActivity and plain ones
        // start the same class.
        intent.setClassName("com.garsadex.vseeker", MainActivity.class.getName());
        // The previous activity is torn down first, so only one game is alive at a time.
        leave();
        // setup runs create, start and resume and makes the window visible. idle then runs
        // anything posted during startup.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void touch(int id) {
        View control = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        // Down and up use the same times and position, which is all a ControlTouchListener needs
        // to act.
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    protected void dialogClick(int id) {
        activity.dialog.findViewById(id).performClick();
        idle();
    }

    /** Back, to the dialog that is up or else to the activity. */
    protected void back() {
        boolean dialog = activity.dialog != null && activity.dialog.isShowing();
        // Both halves of the key go to the same target, which is chosen once before either is
        // sent.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog) {
                activity.dialog.dispatchKeyEvent(key);
            } else {
                activity.dispatchKeyEvent(key);
            }
        }
        idle();
    }

    protected void tap(int row, int column) {
        activity.buttons[row][column].performClick();
        idle();
    }

    protected void longPress(int row, int column) {
        activity.buttons[row][column].performLongClick();
        idle();
    }

    /** The drawable a cell's button shows. */
    protected int shown(int row, int column) {
        // Robolectric records which resource a drawable came from, so the result is an R.drawable
        // id such as cell1.
        return shadowOf(activity.buttons[row][column].getBackground()).getCreatedFromResId();
    }

    /** The first cell, row by row, whose value passes; cells are read only to choose a cell. */
    protected int[] find(IntPredicate value) {
        for (int r = 0; r < activity.rowCount; r++) {
            for (int c = 0; c < activity.columnCount; c++) {
                // Opened and flagged cells are skipped, so repeated calls move on once a cell is
                // opened or flagged. If nothing matches, the test fails.
                if (value.test(activity.cells[r][c].value) && !activity.cells[r][c].opened && !activity.cells[r][c].flagged) {
                    return new int[]{r, c};
                }
            }
        }
        throw new AssertionError("no such cell");
    }

    protected void passSeconds(int seconds) {
        // Advances the looper's clock and runs everything that falls due, which drives the timer
        // and the animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected String counter() {
        return activity.bombsLeftText.getText().toString();
    }

    protected String timer() {
        return activity.timer.getText().toString();
    }
}
