package com.garsadex.vseeker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does and drives its real views. */
@RunWith(RobolectricTestRunner.class)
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
    public void stop() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity start(Integer difficulty) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (difficulty != null) {
            intent.putExtra("difficulty", difficulty);
        }
        return start(intent);
    }

    protected MainActivity start(Intent intent) {
        intent.setClassName("com.garsadex.vseeker", MainActivity.class.getName());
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
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    protected void tap(int row, int column) {
        activity.buttons[row][column].performClick();
        idle();
    }

    protected String counter() {
        return activity.bombsLeftText.getText().toString();
    }

    protected String timer() {
        return activity.timer.getText().toString();
    }
}
