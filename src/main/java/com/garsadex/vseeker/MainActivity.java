/*
 * Runs a mine-sweeping board game on one screen, keeping the board in a Cell grid and a matching
 * grid of Buttons. onCreate sets up preferences, a stored user id and sounds; onResume then runs
 * applyLayout, loadSettings, bindViews and createBoard in that order, because each step reads
 * fields the one before it fills. A new game runs resetGame, placeMines and countNeighbours in
 * turn, while a saved game is rebuilt from a Bundle or from SharedPreferences keys that share one
 * suffix. onCellClick and onCellLongClick change cells, counters, the timer and button looks, and
 * a win goes through saveScore to a SQLite score table and a result dialog. The board is saved as
 * slash-separated CellCodec tokens in row-major order, and restoreBoard re-maps that order when
 * the display rotation has changed.
 */
package com.garsadex.vseeker;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.StringTokenizer;

import androidx.activity.ComponentActivity;
import androidx.core.content.res.ResourcesCompat;
import unnamed.ActivityHelper;
import unnamed.BackPressedCallback;
import unnamed.Cell;
import unnamed.CellCodec;
import unnamed.CellLongClickListener;
import unnamed.ControlTouchListener;
import unnamed.DialogButtonListener;
import unnamed.DialogHandler;
import unnamed.DialogKeyListener;
import unnamed.GameClickListener;
import unnamed.ScoresDbHelper;
import unnamed.SystemUiVisibilityListener;
import unnamed.ViewAnimationListener;
import unnamed.ViewClickListener;
import unnamed.VirVacClickListener;

/**
 * Suppresses lint warnings about concatenated setText values and locale-free String.format, both
 * used for the counters and time displays below.
 */
@SuppressLint({"SetTextI18n", "DefaultLocale"})
public class MainActivity extends ComponentActivity {

    // Static, so these values outlive one instance of the activity. difficulty 1, 2 or 3 picks the
    // board presets and mine ratios in loadSettings; cellSize is the side of one square cell in
    // pixels; screenHeight and screenWidth come from getRealSize in onCreate.
    public static int difficulty, cellSize, screenHeight, screenWidth;
    // firstResume starts true, onCreate clears it, and onResume takes its full rebuild branch only
    // while it is true. customGame chooses between a board sized to fill the screen, with mine
    // counts from ratios, and the fixed preset boards.
    public static boolean firstResume = true, vibrationOn, soundsOn, customGame;
    public static int savedRotation;
    // pressedCount counts opened cells plus flagged cells, and the board is won when it equals
    // cellCount (rowCount * columnCount). bombsCounter is the number of flags still allowed and is
    // shown in bombsLeftText; markedCount is the number of flags placed. lastTime and bestTime are
    // in hundredths of a second, as saveScore gets them.
    public int bombsCounter, pressedCount, markedCount, cellCount, bombCount, rowCount, columnCount,
            currentRotation, boardOrientation, lastTime, bestTime,
            winSoundId, clickSoundId, jokeSoundId;
    // onWin and onExit record that a dialog is open, so onResume can show it again after the
    // activity is rebuilt. stretched picks which of the minus/more buttons stays enabled in
    // bindViews and makes a restored preset board use a cell size that fills the short side.
    public boolean onExit = false, onWin = false, gameStarted, gameWon,
            gameEnded, suppressSound, restoringState = false, firstStart = true, stretched, restarted = false;
    public float fontScale;
    // timerBase and pauseTime are SystemClock.elapsedRealtime milliseconds; their difference is
    // the time already on the chronometer when it stopped, and that is how the display is rebuilt
    // after a pause or a rebuild.
    public long timerBase, userId, pauseTime;
    public TextView bombsLeftText;
    public ImageButton resetButton, optionsButton, virVacButton, minusButton, moreButton;
    public SharedPreferences prefs;
    public DialogHandler dialogHandler;
    public String timerText;
    public Typeface digitTypeface;
    public Configuration configuration;
    // Indexed [row][column] and parallel to buttons. A value of 9 marks a mine; any other value is
    // the count of mines among the up to eight neighbours.
    public Cell[][] cells;
    public TableLayout boardLayout;
    public Chronometer timer;
    public Bundle savedState;
    // Raw list of the Integer indices 0 to cellCount - 1, shuffled by placeMines; resetGame
    // replaces it with an empty list.
    public ArrayList shuffledIndices;
    // Flat cell indices, index = row * columnCount + column, one per mine; its length is
    // bombCount.
    public int[] mineIndices;
    // Set by resetGame and carried through both save paths.
    public boolean gameStartPending;
    // a tap flags instead of opening while the vir/vac button shows vac
    public boolean vaccineMode;
    public Button[][] buttons;
    public SoundPool soundPool;
    public Dialog dialog;
    public View decorView;
    public ActivityHelper helper;
    public boolean
            ready = true;

    public int pendingActions = 0;

    // Forces a font scale of 1 so the system text-size setting cannot change board and counter
    // sizes. The override is applied before super.attachBaseContext, while the activity's
    // resources have not yet been created.
    @Override
    public final void attachBaseContext(Context newBase) {
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Clearing this makes the onResume that follows creation take its second branch, which
        // relies on the layout set by applyLayout just below.
        firstResume = false;
        restoringState = false;

        // Sets the content view and boardLayout and stores the configuration that loadSettings
        // reads later to pick the board orientation.
        applyLayout();
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // The Bundle is kept so that loadSettings can read the board and counters from it, once,
        // on the next onResume.
        if (savedInstanceState != null) {
            savedState = savedInstanceState;
            restoringState = true;
        } else {
            restoringState = false;
        }
        // The stored marker has three handled cases: equal to 23, the id already exists and is
        // decoded; -1, a first run, so a new id is made and sound and vibration default to on;
        // below 23, the id is reused if present or else created. Every case except 23 then writes
        // 23, so a marker above 23 is only rewritten.
        int oldVersionCode = prefs.getInt("version_code", -1);
        if (23 == oldVersionCode) {
            if (!restoringState && !customGame) {
                // An intent with no "difficulty" extra gives 1. A restored or custom game keeps
                // the static value it already has.
                difficulty = getIntent().getIntExtra("difficulty", 1);
            }
            // The id is stored as the Base64 of its decimal digits, so it is decoded to text and
            // then parsed as a long.
            userId = Long.parseLong(new String(Base64.decode(prefs.getString("id", ""), Base64.DEFAULT),
                    StandardCharsets.UTF_8));

        } else {
            if (oldVersionCode == -1) {
                if (!restoringState && !customGame) {
                    difficulty = getIntent().getIntExtra("difficulty", 1);
                }
                // The remainder keeps the low ten decimal digits of the clock, e.g. 12345678901234
                // ms gives 5678901234.
                userId = System.currentTimeMillis() % 10_000_000_000L;

                // split("=")[0] keeps only the text before the first '=', so Base64 padding is not
                // stored.
                String newId = Base64.encodeToString(String.valueOf(userId)
                        .getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).split("=")[0];

                prefs.edit().putString("id", newId).apply();
                // These defaults are written only on a first run; loadSettings later reads them
                // back with true as the fallback.
                vibrationOn = true;
                soundsOn = true;
                prefs.edit().putBoolean("vibration", vibrationOn).apply();
                prefs.edit().putBoolean("sounds", soundsOn).apply();

            } else if (23 > oldVersionCode) {
                if (!restoringState && !customGame) {
                    difficulty = getIntent().getIntExtra("difficulty", 1);
                }
                // An empty string means no id was ever stored, so a new one is made in the same
                // way as on a first run.
                String idString = prefs.getString("id", "");
                if (idString.isEmpty()) {
                    userId = System.currentTimeMillis() % 10_000_000_000L;

                    String newId = Base64.encodeToString(String.valueOf(userId)
                            .getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).split("=")[0];
                    prefs.edit().putString("id", newId).apply();

                } else {
                    userId = Long.parseLong(new String(Base64.decode(idString, Base64.DEFAULT),
                            StandardCharsets.UTF_8));
                }
            }

            // Written last, so the next launch takes the first branch and only decodes the id.
            prefs.edit().putInt("version_code", 23).apply();
        }

        dialogHandler = new DialogHandler(this, 0);
        digitTypeface = ResourcesCompat.getFont(this, R.font.font);

        // createBoard divides pixel sizes by this factor because Button.setTextSize takes scaled
        // pixels.
        fontScale = getResources().getDisplayMetrics().scaledDensity;

        Point size = new Point();
        // getRealSize includes the area under the system bars, which matches the full-screen flags
        // set in onResume; loadSettings subtracts bar heights itself where it needs to.
        getWindowManager().getDefaultDisplay().getRealSize(size);
        screenHeight = size.y;
        screenWidth = size.x;

        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this, 2));

        // At most four sounds play at once; the ids loaded below are the handles passed to every
        // soundPool.play call, and onDestroy releases the pool.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .build();

        clickSoundId = soundPool.load(this, R.raw.click, 0);
        winSoundId = soundPool.load(this, R.raw.win, 0);
        jokeSoundId = soundPool.load(this, R.raw.joke, 0);

        getOnBackPressedDispatcher().addCallback(this, new BackPressedCallback(this, 2));
    }


    // Handles a tap on a cell. Nothing happens once the game has ended or when the cell is flagged
    // or already open. Otherwise a mine ends the game, a numbered cell opens alone, and an empty
    // cell opens and then clicks its closed neighbours so the empty area spreads.
    public final void onCellClick(int row, int column) {
        if (!gameEnded && !cells[row][column].flagged && !cells[row][column].opened) {
            // Mine hit. The overlay and its sound appear only when sounds are on and the tap did
            // not come from a cascade click; a cascade click only clears suppressSound here.
            if (cells[row][column].value == 9) {
                if (soundsOn) {
                    if (!suppressSound) {
                        soundPool.play(jokeSoundId, 1, 1, 1, 0, 1);
                        // go to virus view
                        RelativeLayout layout = findViewById(R.id.rl);
                        // A full-size image view is added over the layout, animated by a 200 ms
                        // ValueAnimator from 0 to 1, and given its own click listener.
                        final ImageView view = new ImageView(getApplication());
                        view.setImageResource(R.drawable.virus);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        view.setLayoutParams(params);
                        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
                        va.setDuration(200);
                        va.addUpdateListener(new ViewAnimationListener(view, 1));
                        va.start();
                        layout.addView(view);
                        setContentView(layout);

                        view.setOnClickListener(new ViewClickListener(view, 3));
                    } else {
                        suppressSound = false;
                    }
                }
                // gameEnded is set before the loop so that refreshCell takes its ended branch and
                // shows every mine and every wrong flag.
                gameEnded = true;
                for (int a = 0; a < rowCount; a++) {
                    for (int b = 0; b < columnCount; b++) {
                        // Only the hit cell is marked opened, so refreshCell draws it as cell5
                        // while the other unflagged mines get cell4.
                        if (a == row && b == column) {
                            cells[a][b].opened = true;
                        }
                        refreshCell(a, b);
                    }
                }
                // Stopping the timer and saving its base and the stop time lets bindViews rebuild
                // the frozen display later as base = now + timerBase - pauseTime.
                timer.stop();
                timerBase = timer.getBase();
                pauseTime = SystemClock.elapsedRealtime();
            } else if (cells[row][column].value != 0) {
                if (soundsOn) {
                    if (!suppressSound) {
                        soundPool.play(clickSoundId, 1, 1, 1, 0, 1);
                    } else {
                        suppressSound = false;
                    }
                }
                // A numbered cell opens alone: it shows its count in the colour picked by
                // setNumberColor and adds one to pressedCount.
                buttons[row][column].setBackgroundResource(R.drawable.cell2);
                buttons[row][column].setText("" + cells[row][column].value);
                setNumberColor(row, column, cells[row][column].value);
                cells[row][column].opened = true;
                pressedCount++;
                // Equality means each cell is now opened or flagged, which is the win.
                if (pressedCount == cellCount) {
                    pauseTime = SystemClock.elapsedRealtime();
                    timerBase = timer.getBase();
                    timer.stop();
                    timerText = timer.getText().toString();
                    // The cast applies to the whole difference before the integer division. E.g.
                    // pauseTime - timerBase = 65150 ms gives (65150 - 150) / 10 = 6500, which the
                    // win dialog shows as 01:05.00.
                    int time = (int) (pauseTime - timerBase - 150) / 10;
                    gameEnded = true;
                    gameWon = true;
                    if (soundsOn) {
                        soundPool.play(winSoundId, 1, 1, 1, 0, 1);
                    }
                    saveScore(time);
                }
            } else if (!cells[row][column].opened) {
                if (soundsOn) {
                    if (!suppressSound) {
                        soundPool.play(clickSoundId, 1, 1, 1, 0, 1);
                    } else {
                        suppressSound = false;
                    }
                }
                buttons[row][column].setBackgroundResource(R.drawable.cell2);
                cells[row][column].opened = true;
                // Each of the eight neighbours is checked against the board edges and clicked
                // through its button's listener only while it is still closed. suppressSound is
                // set first so the click it leads to finds the flag set, skips its sound and
                // clears it again; only the tap that started the cascade makes a sound.
                if (row > 0 && column > 0 && !cells[row - 1][column - 1].opened) {
                    if (soundsOn) {
                        suppressSound = true;
                    }
                    buttons[row - 1][column - 1].performClick();
                }
                if (row > 0 && !cells[row - 1][column].opened) {
                    if (soundsOn) {
                        suppressSound = true;
                    }
                    buttons[row - 1][column].performClick();
                }
                if (row > 0 && column < columnCount - 1 && !cells[row - 1][column + 1].opened) {
                    if (soundsOn) {
                        suppressSound = true;
                    }
                    buttons[row - 1][column + 1].performClick();
                }
                if (column > 0 && !cells[row][column - 1].opened) {
                    if (soundsOn) {
                        suppressSound = true;
                    }
                    buttons[row][column - 1].performClick();
                }
                if (column < columnCount - 1 && !cells[row][column + 1].opened) {
                    if (soundsOn) {
                        suppressSound = true;
                    }
                    buttons[row][column + 1].performClick();
                }
                if (row < rowCount - 1 && column > 0 && !cells[row + 1][column - 1].opened) {
                    if (soundsOn) {
                        suppressSound = true;
                    }
                    buttons[row + 1][column - 1].performClick();
                }
                if (row < rowCount - 1 && !cells[row + 1][column].opened) {
                    if (soundsOn) {
                        suppressSound = true;
                    }
                    buttons[row + 1][column].performClick();
                }
                if (row < rowCount - 1 && column < columnCount - 1 && !cells[row + 1][column + 1].opened) {
                    if (soundsOn) {
                        suppressSound = true;
                    }
                    buttons[row + 1][column + 1].performClick();
                }
                // This cell is counted only after all its neighbours, so when a cascade opens the
                // last cells, pressedCount reaches cellCount in the outermost call.
                pressedCount++;
                if (pressedCount == cellCount) {
                    pauseTime = SystemClock.elapsedRealtime();
                    timerBase = timer.getBase();
                    timer.stop();
                    timerText = timer.getText().toString();
                    int time = (int) (pauseTime - timerBase - 150) / 10;
                    gameEnded = true;
                    gameWon = true;
                    if (soundsOn) {
                        if (!suppressSound) {
                            soundPool.play(winSoundId, 1, 1, 1, 0, 1);
                        } else {
                            suppressSound = false;
                        }
                    }
                    saveScore(time);
                }
            }
        } else {
            // A flagged neighbour that the cascade clicks must not keep the next sound muted.
            suppressSound = false;
        }
    }


    /**
     * Converts dp to px
     **/
    public static int dpToPx(float dp) {
        // Scales by densityDpi / 160 (DENSITY_DEFAULT) and rounds, e.g. 45 dp at 480 dpi gives 45
        // * 3 = 135 px. It reads the system resources, so the font-scale override from
        // attachBaseContext does not apply here.
        return Math.round((dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT)));
    }


    // Long press toggles a flag on a closed cell while the game is running. Removing a flag
    // returns it to bombsCounter and takes it off pressedCount and markedCount. A new flag is
    // placed only while bombsCounter > 0, so there are never more flags than bombCount, and
    // placing the last needed flag can win the game.
    public final void onCellLongClick(int row, int column) {
        if (!gameEnded) {
            if (!cells[row][column].opened) {
                if (cells[row][column].flagged) {
                    buttons[row][column].setBackgroundResource(R.drawable.cell1);
                    buttons[row][column].setText("");
                    cells[row][column].flagged = false;
                    bombsCounter++;
                    // %03d pads the counter to three digits, e.g. 7 becomes "007".
                    bombsLeftText.setText(String.format("%03d", bombsCounter));
                    pressedCount--;
                    markedCount--;
                } else {
                    if (bombsCounter > 0) {
                        buttons[row][column].setBackgroundResource(R.drawable.cell3);
                        cells[row][column].flagged = true;
                        bombsCounter--;
                        bombsLeftText.setText(String.format("%03d", bombsCounter));
                        pressedCount++;
                        markedCount++;
                        if (pressedCount == cellCount) {
                            pauseTime = SystemClock.elapsedRealtime();
                            timerBase = timer.getBase();
                            timer.stop();
                            timerText = timer.getText().toString();
                            int time = (int) (pauseTime - timerBase - 150) / 10;
                            gameEnded = true;
                            gameWon = true;
                            if (soundsOn) {
                                soundPool.play(winSoundId, 1, 1, 1, 0, 1);
                            }
                            saveScore(time);
                        }
                    }
                }
            }
        }
    }


    // Builds one TableRow per board row inside boardLayout and one square Button per cell. It
    // needs rowCount, columnCount, cellSize and cells from loadSettings and the typeface from
    // onCreate, and it draws each button's state at once through refreshCell.
    public final void createBoard() {
        // shared by the listeners of every cell
        int[] clickState = {0};
        buttons = new Button[rowCount][columnCount];
        for (int r = 0; r < rowCount; r++) {
            TableRow row = new TableRow(this);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            boardLayout.addView(row);
            for (int c = 0; c < columnCount; c++) {
                buttons[r][c] = new Button(this);
                // Text is half the cell in pixels, turned into scaled pixels, e.g. cellSize 135
                // and fontScale 3 give 22.5, which draws 67.5 px tall.
                buttons[r][c].setTextSize((cellSize / 2.0f) / fontScale);
                buttons[r][c].setTypeface(digitTypeface);
                buttons[r][c].setTextColor(Color.parseColor("#a7bb18"));
                buttons[r][c].setPadding(0, 0, 0, 0);
                buttons[r][c].setLayoutParams(new TableRow.LayoutParams(cellSize, cellSize));
                // System click sounds are turned off, so only the SoundPool sounds in onCellClick
                // are heard.
                buttons[r][c].setSoundEffectsEnabled(false);
                refreshCell(r, c);

                buttons[r][c].setOnClickListener(new GameClickListener(r, c, this, clickState));
                buttons[r][c].setOnLongClickListener(new CellLongClickListener(r, c, this, clickState));
                row.addView(buttons[r][c]);
            }
        }
    }

    // Finds the control views in the current layout, sets which of the minus and more buttons can
    // be used, and brings the timer and mine counter back to the game's state. It has to run after
    // loadSettings, because it reads gameStarted, gameEnded, bombsCounter and the saved timer
    // values.
    public final void bindViews() {
        timer = findViewById(R.id.chronometer);
        resetButton = findViewById(R.id.reset);
        optionsButton = findViewById(R.id.opt);
        virVacButton = findViewById(R.id.vir_vac);
        bombsLeftText = findViewById(R.id.bombsLeft);
        minusButton = findViewById(R.id.minus);
        moreButton = findViewById(R.id.more);
        // Custom games and difficulty 1 disable both size buttons; a stretched board disables only
        // minus, and any other board disables only more. A disabled button is also dimmed to 60%
        // alpha.
        if (customGame || difficulty == 1){
            minusButton.setAlpha(.6f);
            moreButton.setAlpha(.6f);
            minusButton.setEnabled(false);
            moreButton.setEnabled(false);
        } else if (stretched) {
            minusButton.setAlpha(.6f);
            minusButton.setEnabled(false);
        } else {
            moreButton.setAlpha(.6f);
            moreButton.setEnabled(false);
        }
        // Both drawables go to VirVacClickListener, which gets the swap between them; the button
        // always starts on vir.
        Drawable vir = ResourcesCompat.getDrawable(getResources(), R.drawable.vir_btn, null);
        Drawable vac = ResourcesCompat.getDrawable(getResources(), R.drawable.vac_btn, null);
        virVacButton.setImageDrawable(vir);
        timer.setTypeface(digitTypeface);
        bombsLeftText.setShadowLayer(4, 2, 2, Color.BLACK);
        timer.setShadowLayer(4, 2, 2, Color.BLACK);
        // Before the first move the counter shows the full bombCount and the timer base is now, so
        // it reads zero.
        if (!gameStarted) {
            bombsLeftText.setText(String.format("%03d", bombCount));
            timer.setBase(SystemClock.elapsedRealtime());
        } else {
            bombsLeftText.setText(String.format("%03d", bombsCounter));
            // A running game whose timer has ticked is resumed with its gap removed. E.g. base
            // 10000, pause 70000 and now 200000 give a new base of 140000, so the display still
            // reads 01:00. An ended game gets the same shift but is not started, so its time stays
            // frozen; a timer still reading zero stays stopped.
            if (!gameEnded && timerText != null &&
                    !timerText.equals("00:00") && !timerText.equals("0:00")) {
                timer.setBase(SystemClock.elapsedRealtime() + timerBase - pauseTime);
                timer.start();
            } else if (gameEnded) {
                timer.setBase(SystemClock.elapsedRealtime() + timerBase - pauseTime);
            }
        }

        resetButton.setOnTouchListener(new ControlTouchListener(this, 0));
        optionsButton.setOnTouchListener(new ControlTouchListener(this, 1));
        virVacButton.setOnClickListener(new VirVacClickListener(this, vir, vac));
        minusButton.setOnTouchListener(new ControlTouchListener(this, 2));
        moreButton.setOnTouchListener(new ControlTouchListener(this, 3));
    }


    // Shows the exit dialog and sets onExit, so onSaveInstanceState stores it and onResume opens
    // it again after a rebuild.
    public final void showExitDialog() {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exit);

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView title = dialog.findViewById(R.id.title);
        Button yes = dialog.findViewById(R.id.si);
        Button no = dialog.findViewById(R.id.no);
        Button cancel = dialog.findViewById(R.id.cancel);
        title.setShadowLayer(1, 1, 1, Color.BLACK);
        yes.setShadowLayer(4, 2, 2, Color.BLACK);
        no.setShadowLayer(4, 2, 2, Color.BLACK);
        cancel.setShadowLayer(4, 2, 2, Color.BLACK);
        onExit = true;
        // The window is made non-focusable while it is shown, so showing it does not take focus
        // and bring back the system bars; it copies the activity's full-screen flags and is then
        // made focusable again.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setCanceledOnTouchOutside(false);

        yes.setOnClickListener(new DialogButtonListener(this, 5));
        no.setOnClickListener(new DialogButtonListener(this, 0));
        cancel.setOnClickListener(new DialogButtonListener(this, 1));
    }

    // Adds one to every in-bounds neighbour of each mine that is not itself a mine, so each
    // non-mine cell ends up holding its neighbour mine count of 0 to 8. It needs placeMines to
    // have run on freshly zeroed cells; running it twice would count every mine twice. E.g. with
    // columnCount 9, index 23 gives row 2 and column 5.
    public final void countNeighbours() {
        for (int index : mineIndices) {
            int row, column;
            row = index / columnCount;
            column = index % columnCount;
            if (row > 0 && column > 0) {
                if (cells[row - 1][column - 1].value != 9) {
                    cells[row - 1][column - 1].value++;
                }
            }
            if (row > 0) {
                if (cells[row - 1][column].value != 9) {
                    cells[row - 1][column].value++;
                }
            }
            if (row > 0 && column < columnCount - 1) {
                if (cells[row - 1][column + 1].value != 9) {
                    cells[row - 1][column + 1].value++;
                }

            }
            if (column > 0) {
                if (cells[row][column - 1].value != 9) {
                    cells[row][column - 1].value++;
                }
            }
            if (column < columnCount - 1) {
                if (cells[row][column + 1].value != 9) {
                    cells[row][column + 1].value++;
                }

            }
            if (row < rowCount - 1 && column > 0) {
                if (cells[row + 1][column - 1].value != 9) {
                    cells[row + 1][column - 1].value++;
                }

            }
            if (row < rowCount - 1) {
                if (cells[row + 1][column].value != 9) {
                    cells[row + 1][column].value++;
                }
            }
            if (row < rowCount - 1 && column < columnCount - 1) {
                if (cells[row + 1][column + 1].value != 9) {
                    cells[row + 1][column + 1].value++;
                }
            }
        }
    }

    // Fills the list with 0 to cellCount - 1, shuffles it and takes the first bombCount entries,
    // so the mines land on distinct cells. It needs a fresh empty list and mineIndices from
    // resetGame, and bombCount must not be larger than cellCount.
    public final void placeMines() {
        for (int i = 0; i < cellCount; i++) {
            //noinspection unchecked
            shuffledIndices.add(i);    // size = cellCount
        }

        Collections.shuffle(shuffledIndices);


        for (int i = 0; i < mineIndices.length; i++) {
            mineIndices[i] = (int) shuffledIndices.get(i);
        }

        for (int index : mineIndices) {
            int row, column;
            row = index / columnCount;
            column = index % columnCount;
            cells[row][column].value = 9;
        }
    }


    // Sets the text colour for counts 1 to 8; any other value keeps the colour set in createBoard.
    public final void setNumberColor(int row, int column, int number) {

        switch (number) {
            case 1:
                buttons[row][column].setTextColor(Color.parseColor("#bad202"));
                break;
            case 2:
                buttons[row][column].setTextColor(Color.parseColor("#96a901"));
                break;
            case 3:
                buttons[row][column].setTextColor(Color.parseColor("#778601"));
                break;
            case 4:
                buttons[row][column].setTextColor(Color.parseColor("#576300"));
                break;
            case 5:
                buttons[row][column].setTextColor(Color.parseColor("#3e4600"));
                break;
            case 6:
                buttons[row][column].setTextColor(Color.parseColor("#1f2300"));
                break;
            case 7:
            case 8:
                buttons[row][column].setTextColor(Color.parseColor("#000000"));
                break;
        }
    }

    // Saves the finished time and shows the result dialog. Custom games use the scores table,
    // keyed by difficulty and cellSize, and showWinDialog; preset games use a scoresW database
    // with one row per difficulty and showOnlineWinDialog. A stored row is overwritten only when
    // the new time is equal or lower. E.g. stored 6500 and new 7200 leave the row as it is and
    // show 7200 against 6500.
    public final void saveScore(int time) {
        if (customGame) {
            ScoresDbHelper db = new ScoresDbHelper(getApplication());
            SQLiteDatabase database = db.getWritableDatabase();
            if (database != null) {
                Cursor cursor = database.rawQuery("SELECT * FROM scores WHERE difficulty = '" + difficulty + "' AND cellSize = '" + cellSize + "'", null);
                if (cursor.moveToFirst()) {

                    // The time column is read as text and parsed into an int before it is
                    // compared.
                    @SuppressLint("Range") int savedTime = Integer.parseInt(cursor.getString(cursor.getColumnIndex("time")));
                    @SuppressLint("Range") int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    if (time <= savedTime) {
                        ContentValues values = new ContentValues();
                        values.put("difficulty", difficulty);
                        values.put("cellSize", cellSize);
                        values.put("time", time);
                        database.update("scores", values, "_id=?", new String[]{Integer.toString(id)});
                        showWinDialog(time, time);
                        bestTime = time;
                        lastTime = time;
                    } else {
                        showWinDialog(time, savedTime);
                        lastTime = time;
                        bestTime = savedTime;
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put("difficulty", difficulty);
                    values.put("cellSize", cellSize);
                    values.put("time", time);
                    database.insertWithOnConflict("scores", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    database.close();
                    showWinDialog(time, time);
                    bestTime = time;
                    lastTime = time;
                }
                cursor.close();
                database.close();
            }

        } else {
            ScoresDbHelper db = new ScoresDbHelper(
                    getApplication(),
                    "scoresW.db",
                    null,
                    1
            );
            // The table definition for the preset database is assigned before the database is
            // opened below.
            db.createSql =
                    "CREATE TABLE scoresW (_id INTEGER PRIMARY KEY NOT NULL,difficulty INTEGER NOT NULL,time INTEGER NOT NULL)";


            // For write
            SQLiteDatabase database = db.getWritableDatabase();
            if (database != null) {
                Cursor cursor = database.rawQuery("SELECT * FROM scoresW WHERE difficulty = '" + difficulty + "'", null);
                if (cursor.moveToFirst()) {

                    @SuppressLint("Range") int savedTime = Integer.parseInt(cursor.getString(cursor.getColumnIndex("time")));
                    @SuppressLint("Range") int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    if (time <= savedTime) {
                        ContentValues values = new ContentValues();
                        values.put("difficulty", difficulty);
                        values.put("time", time);
                        database.update("scoresW", values, "_id=?", new String[]{Integer.toString(id)});
                        showOnlineWinDialog(time, time);
                        bestTime = time;
                        lastTime = time;
                    } else {
                        showOnlineWinDialog(time, savedTime);
                        lastTime = time;
                        bestTime = savedTime;
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put("difficulty", difficulty);
                    values.put("time", time);
                    database.insertWithOnConflict("scoresW", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    database.close();
                    showOnlineWinDialog(time, time);
                    bestTime = time;
                    lastTime = time;
                }
                cursor.close();
                database.close();
            }
        }
    }

    // Starts a new board: counters and flags are reset, cells and mine arrays are made again with
    // every cell zero, closed and unflagged, and bombsCounter goes back to bombCount. The current
    // display rotation is stored as boardOrientation so a saved board records how it was laid out.
    // placeMines and then countNeighbours must follow.
    public final void resetGame() {

        pressedCount = markedCount = 0;
        gameStartPending = true;
        gameStarted = false;
        gameEnded = false;
        gameWon = false;
        boardOrientation = ((WindowManager) (Objects.requireNonNull(getSystemService(WINDOW_SERVICE)))).getDefaultDisplay().getRotation();
        bombsCounter = bombCount;
        cells = new Cell[rowCount][columnCount];
        mineIndices = new int[bombCount];
        shuffledIndices = new ArrayList<>();

        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < columnCount; c++) {
                Cell cell = new Cell();
                cell.value = 0;
                cell.opened = false;
                cell.flagged = false;
                cells[r][c] = cell;
            }
    }

    // Picks the layout from the display rotation and the configuration's orientation. Any portrait
    // case uses activity_main; landscape uses activity_main_land at rotation 0 or 90 and
    // activity_main_land_reverse at 180 or 270. boardLayout must be looked up again after each
    // setContentView.
    public final void applyLayout() {
        currentRotation = ((WindowManager) (Objects.requireNonNull(getSystemService(WINDOW_SERVICE)))).getDefaultDisplay().getRotation();
        // After this check boardOrientation always equals currentRotation.
        if (currentRotation != boardOrientation) {
            boardOrientation = currentRotation;
        }
        configuration = getResources().getConfiguration();

        switch (currentRotation) {
            case Surface.ROTATION_0:
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setContentView(R.layout.activity_main);
                } else {
                    setContentView(R.layout.activity_main_land);
                }
                break;
            case Surface.ROTATION_90:
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setContentView(R.layout.activity_main_land);
                } else {
                    setContentView(R.layout.activity_main);
                }
                break;
            case Surface.ROTATION_180:
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setContentView(R.layout.activity_main);
                } else {
                    setContentView(R.layout.activity_main_land_reverse);
                }
                break;
            case Surface.ROTATION_270:
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setContentView(R.layout.activity_main_land_reverse);
                } else {
                    setContentView(R.layout.activity_main);
                }
                break;
        }
        boardLayout = findViewById(R.id.board);
    }

    // Works out the board size and mine count, then loads a game: from preferences when the flag
    // key named by restore is set, else from the saved Bundle, else a new one. restore is "saved"
    // for custom games or "savedWE", "savedWM" or "savedWD" for difficulty 1 to 3. It needs
    // configuration and screen sizes, so it runs after applyLayout.
    public final void loadSettings(String restore) {

        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        // The integer resource chooses one of three size bands below: 0, 1 or any other value.
        int size = getResources().getInteger(R.integer.isTablet);
        vibrationOn = prefs.getBoolean("vibration", true);
        soundsOn = prefs.getBoolean("sounds", true);

        if (customGame) {
            int cellSizeHint = 45;
            if (size == 0) {
                cellSizeHint = 34;
            } else if (size == 1) {
                cellSizeHint = 45;
            } else {
                cellSizeHint = 55;
            }

            difficulty = prefs.getInt("difficulty", 1);
            cellSize = prefs.getInt("cellSize", -1);
            // The cell size is worked out only while none is stored, and is then saved below, so
            // custom boards keep one cell size.
            if (cellSize == -1) {
                int goal = -1;
                int estimate = dpToPx(cellSizeHint);
                // look for a size near the estimate that leaves at most 6px of the screen width unused
                for (int j = 1; j <= 10; j++) {
                    int adj = estimate + j;
                    int mod = screenWidth % adj;
                    if (mod <= 6) {
                        goal = adj;
                        break;
                    }
                    adj = estimate - j;
                    mod = screenWidth % adj;
                    if (mod <= 6) {
                        goal = adj;
                        break;
                    }
                }
                if (goal == -1) {
                    if (size == 0) {
                        cellSize = dpToPx(32) + 2;
                    } else if (size == 1) {
                        cellSize = dpToPx(43) + 2;
                    } else {
                        cellSize = dpToPx(53) + 2;
                    }
                } else {
                    cellSize = goal;
                }


            }
            prefs.edit().putInt("difficulty", difficulty).apply();
            prefs.edit().putInt("cellSize", cellSize).apply();


        } else {

            // Difficulty 1 fits nine cells across the short side, in width for portrait or height
            // for landscape; the other levels use fixed dp sizes for each size band.
            switch (difficulty) {
                case 1:
                    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        cellSize = screenWidth / 9;
                    } else {
                        cellSize = screenHeight / 9;
                    }
                    break;
                case 2:
                    if (size == 0) {
                        cellSize = dpToPx(37);
                    } else if (size == 1) {
                        cellSize = dpToPx(45);
                    } else {
                        cellSize = dpToPx(55);
                    }
                    break;
                case 3:
                    if (size == 0) {
                        cellSize = dpToPx(37);
                    } else if (size == 1) {
                        cellSize = dpToPx(50);
                    } else {
                        cellSize = dpToPx(60);
                    }
                    break;
            }

        }


        // 54 dp plus the platform status bar height is taken off the long side before counting
        // custom rows or columns. getIdentifier returns 0 when the status bar dimen is missing,
        // and then nothing extra is subtracted.
        int statusAndNavigationHeight = dpToPx(54),
                statusHeightResId = getResources().getIdentifier("status_bar_height", "dimen", "android"),
                statusHeight = 0;

        if (statusHeightResId > 0) {
            statusHeight = getResources().getDimensionPixelSize(statusHeightResId);
        }

        if (customGame) {

            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // E.g. portrait 2340 x 1080, 98 px cells, 162 px reserved and a 72 px status bar:
                // rows = 2106 / 98 = 21 and columns = 1080 / 98 = 11, so cellCount is 231.
                rowCount = ((screenHeight - statusAndNavigationHeight) - statusHeight) / cellSize;
                columnCount = screenWidth / cellSize;

            } else {
                rowCount = screenHeight / cellSize;
                columnCount = ((screenWidth - statusAndNavigationHeight) - statusHeight) / cellSize;
            }
            cellCount = rowCount * columnCount;
            // Mines are a fraction of the cells, truncated: with 231 cells, difficulty 2 gives
            // (int) (231 / 6.2) = 37.
            switch (difficulty) {
                case 1:
                    bombCount = (int) (cellCount / 7.7);
                    break;
                case 2:
                    bombCount = (int) (cellCount / 6.2);
                    break;
                case 3:
                    bombCount = (int) (cellCount / 4.7);
                    break;
            }

        } else {
            // Presets keep the same cell and mine counts in both orientations and only swap rows
            // with columns: 126 cells and 15 mines, 300 cells and 40 mines, 494 cells and 99
            // mines.
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                switch (difficulty) {
                    case 1:
                        rowCount = 14;
                        columnCount = 9;
                        bombCount = 15;
                        break;
                    case 2:
                        rowCount = 20;
                        columnCount = 15;
                        bombCount = 40;
                        break;
                    case 3:
                        rowCount = 26;
                        columnCount = 19;
                        bombCount = 99;
                        break;
                }
            } else {
                switch (difficulty) {
                    case 1:
                        rowCount = 9;
                        columnCount = 14;
                        bombCount = 15;
                        break;
                    case 2:
                        rowCount = 15;
                        columnCount = 20;
                        bombCount = 40;
                        break;
                    case 3:
                        rowCount = 19;
                        columnCount = 26;
                        bombCount = 99;
                        break;
                }
            }
            cellCount = rowCount * columnCount;
        }

        // The flag is cleared right after use, so a board saved in preferences is restored only
        // once.
        if (prefs.getBoolean(restore, false)) {
            restoreState(prefs, restore);
            prefs.edit().putBoolean(restore, false).apply();

        } else {
            // Bundle path. restoringState is cleared first so a later call builds a new game, and
            // currentRotation is read before restoreBoard so it can compare it with the saved
            // orientation.
            if (restoringState) {
                restoringState = false;
                pressedCount = savedState.getInt("pressed");
                markedCount = savedState.getInt("marked");
                bombsCounter = savedState.getInt("bombsCounter");
                boardOrientation = savedState.getInt("orientation");
                lastTime = savedState.getInt("t1");
                bestTime = savedState.getInt("t2");
                gameStartPending = savedState.getBoolean("start");
                gameStarted = savedState.getBoolean("startedGame");
                gameEnded = savedState.getBoolean("end");
                gameWon = savedState.getBoolean("win");
                onWin = savedState.getBoolean("onWin");
                onExit = savedState.getBoolean("onExit");
                stretched = savedState.getBoolean("stretched");
                pauseTime = savedState.getLong("lastPause");
                currentRotation = ((WindowManager) (Objects.requireNonNull(getSystemService(WINDOW_SERVICE)))).getDefaultDisplay().getRotation();
                restoreBoard(savedState.getString("boardFilled", null));
                // Once the cells are re-mapped they match the current rotation, which becomes the
                // board's orientation.
                boardOrientation = currentRotation;
                timerText = savedState.getString("chronometerText");
                timerBase = savedState.getLong("chronometer");

                // A stretched preset keeps its preset rows, columns and mines, but its cells fill
                // the short side: e.g. difficulty 2 in portrait on a 1080 px width gives 1080 / 15
                // = 72 px.
                if (stretched) {
                    switch (difficulty) {
                        case 1:
                            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                rowCount = 14;
                                columnCount = 9;
                                cellSize = screenWidth / 9;
                            } else {
                                rowCount = 9;
                                columnCount = 14;
                                cellSize = screenHeight / 9;
                            }
                            bombCount = 15;
                            break;
                        case 2:
                            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                rowCount = 20;
                                columnCount = 15;
                                cellSize = screenWidth / 15;
                            } else {
                                rowCount = 15;
                                columnCount = 20;
                                cellSize = screenHeight / 15;
                            }
                            bombCount = 40;
                            break;
                        case 3:
                            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                rowCount = 26;
                                columnCount = 19;
                                cellSize = screenWidth / 19;
                            } else {
                                rowCount = 19;
                                columnCount = 26;
                                cellSize = screenHeight / 19;
                            }
                            bombCount = 99;
                            break;
                    }
                }

            } else {
                // New game: the three calls depend on one another in this order.
                resetGame();
                placeMines();
                countNeighbours();
            }
        }

    }

    // Rebuilds cells from "/"-separated CellCodec tokens written row-major. rowCount and
    // columnCount must already fit the current orientation, and the string must be non-null with
    // at least rowCount * columnCount tokens, or StringTokenizer throws. When the saved and
    // current rotations differ, the loop order is chosen so each token lands where the turned
    // board puts it.
    public final void restoreBoard(String boardFilled) {

        CellCodec codec = new CellCodec(1);
        StringTokenizer st = new StringTokenizer(boardFilled, "/");
        cells = new Cell[rowCount][columnCount];

        if (currentRotation == boardOrientation) {
            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < columnCount; c++) {
                    cells[r][c] = codec.decode(st.nextToken());
                }
            }
        } else {

            if (boardOrientation == Surface.ROTATION_0) {
                // 0 to 90: each column is filled bottom-up, so the first token (old row 0, column
                // 0) goes to cells[rowCount - 1][0] and the next to the row above it.
                if (currentRotation == Surface.ROTATION_90) {
                    for (int c = 0; c < columnCount; c++) {
                        for (int r = rowCount - 1; r >= 0; r--) {
                            cells[r][c] = codec.decode(st.nextToken());
                        }
                    }
                } else if (currentRotation == Surface.ROTATION_270) {
                    for (int c = columnCount - 1; c >= 0; c--) {
                        for (int r = 0; r < rowCount; r++) {
                            cells[r][c] = codec.decode(st.nextToken());
                        }
                    }
                } else if (currentRotation == Surface.ROTATION_180) {
                    // A half turn keeps the dimensions and reverses both loops, so the first token
                    // goes to the bottom-right cell.
                    for (int r = rowCount - 1; r >= 0; r--) {
                        for (int c = columnCount - 1; c >= 0; c--) {
                            cells[r][c] = codec.decode(st.nextToken());
                        }
                    }
                }
            } else if (boardOrientation == Surface.ROTATION_90) {
                if (currentRotation == Surface.ROTATION_0) {
                    for (int c = columnCount - 1; c >= 0; c--) {
                        for (int r = 0; r < rowCount; r++) {
                            cells[r][c] = codec.decode(st.nextToken());
                        }
                    }
                } else if (currentRotation == Surface.ROTATION_270) {
                    for (int r = rowCount - 1; r >= 0; r--) {
                        for (int c = columnCount - 1; c >= 0; c--) {
                            cells[r][c] = codec.decode(st.nextToken());
                        }
                    }
                } else if (currentRotation == Surface.ROTATION_180) {
                    for (int c = 0; c < columnCount; c++) {
                        for (int r = rowCount - 1; r >= 0; r--) {
                            cells[r][c] = codec.decode(st.nextToken());
                        }
                    }
                }
            } else if (boardOrientation == Surface.ROTATION_180) {
                if (currentRotation == Surface.ROTATION_0) {
                    for (int r = rowCount - 1; r >= 0; r--) {
                        for (int c = columnCount - 1; c >= 0; c--) {
                            cells[r][c] = codec.decode(st.nextToken());
                        }
                    }
                } else if (currentRotation == Surface.ROTATION_90) {
                    for (int c = columnCount - 1; c >= 0; c--) {
                        for (int r = 0; r < rowCount; r++) {
                            cells[r][c] = codec.decode(st.nextToken());
                        }
                    }
                } else if (currentRotation == Surface.ROTATION_270) {
                    for (int c = 0; c < columnCount; c++) {
                        for (int r = rowCount - 1; r >= 0; r--) {
                            cells[r][c] = codec.decode(st.nextToken());
                        }
                    }
                }
            } else if (boardOrientation == Surface.ROTATION_270) {
                if (currentRotation == Surface.ROTATION_0) {
                    for (int c = 0; c < columnCount; c++) {
                        for (int r = rowCount - 1; r >= 0; r--) {
                            cells[r][c] = codec.decode(st.nextToken());
                        }
                    }
                } else if (currentRotation == Surface.ROTATION_90) {
                    for (int r = rowCount - 1; r >= 0; r--) {
                        for (int c = columnCount - 1; c >= 0; c--) {
                            cells[r][c] = codec.decode(st.nextToken());
                        }
                    }
                } else if (currentRotation == Surface.ROTATION_180) {
                    for (int c = columnCount - 1; c >= 0; c--) {
                        for (int r = 0; r < rowCount; r++) {
                            cells[r][c] = codec.decode(st.nextToken());
                        }
                    }
                }

            }
        }

    }


    // Reads the keys that saveState wrote. substring(5) drops the leading "saved" of the flag key,
    // so "savedWE" reads "pressedWE" and an empty suffix reads "pressed". Missing ints and longs
    // come back as -1 and missing booleans as false.
    public final void restoreState(SharedPreferences prefs, String restore) {
        String extra;
        extra = restore.substring(5);
        pressedCount = prefs.getInt("pressed" + extra, -1);
        markedCount = prefs.getInt("marked" + extra, -1);
        bombsCounter = prefs.getInt("bombsCounter" + extra, -1);
        boardOrientation = prefs.getInt("orientation" + extra, -1);
        lastTime = prefs.getInt("t1" + extra, -1);
        bestTime = prefs.getInt("t2" + extra, -1);
        gameStartPending = prefs.getBoolean("start" + extra, false);
        gameStarted = prefs.getBoolean("startedGame" + extra, false);
        gameEnded = prefs.getBoolean("end" + extra, false);
        gameWon = prefs.getBoolean("win" + extra, false);
        onWin = prefs.getBoolean("onWin" + extra, false);
        pauseTime = prefs.getLong("lastPause" + extra, -1);
        currentRotation = ((WindowManager) (Objects.requireNonNull(getSystemService(WINDOW_SERVICE)))).getDefaultDisplay().getRotation();
        restoreBoard(prefs.getString("boardFilled" + extra, null));
        // As in the Bundle path, the re-mapped board now belongs to the current rotation.
        boardOrientation = currentRotation;
        timerText = prefs.getString("chronometerText" + extra, "");
        timerBase = prefs.getLong("chronometer" + extra, -1);
    }

    // Writes the game under keys ending in save, plus the flag "saved" + save that loadSettings
    // checks. saveState("WE") therefore pairs with loadSettings("savedWE"). The rotation stored is
    // read from the display, and onExit and stretched are not written. A running timer is stopped
    // here, so the caller leaves it stopped.
    public final void saveState(String save) {

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("saved" + save, true).apply();
        editor.putInt("pressed" + save, pressedCount).apply();
        editor.putInt("marked" + save, markedCount).apply();
        editor.putInt("bombsCounter" + save, bombsCounter).apply();
        editor.putInt("orientation" + save, ((WindowManager) (Objects.requireNonNull(getSystemService(WINDOW_SERVICE)))).getDefaultDisplay().getRotation()).apply();
        editor.putInt("t1" + save, lastTime).apply();
        editor.putInt("t2" + save, bestTime).apply();
        editor.putBoolean("start" + save, gameStartPending).apply();
        editor.putBoolean("startedGame" + save, gameStarted).apply();
        editor.putBoolean("end" + save, gameEnded).apply();
        editor.putBoolean("onWin" + save, onWin).apply();
        editor.putBoolean("win" + save, gameWon).apply();
        // Same row-major token format that restoreBoard reads.
        CellCodec codec = new CellCodec(1);
        StringBuilder boardFilled = new StringBuilder();
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                boardFilled.append(codec.encode(cells[i][j]));
                boardFilled.append("/");
            }
        }
        prefs.edit().putString("boardFilled" + save, boardFilled.toString()).apply();
        // A running game stores the live base and the stop time; an ended game stores the base
        // frozen when it ended.
        if (!gameEnded) {
            pauseTime = SystemClock.elapsedRealtime();
            timer.stop();
            editor.putLong("chronometer" + save, timer.getBase()).apply();
        } else {
            editor.putLong("chronometer" + save, timerBase).apply();
        }
        editor.putLong("lastPause" + save, pauseTime).apply();
        editor.putString("chronometerText" + save, timer.getText().toString()).apply();
    }

    // Sets a button's background and text from its cell. During play, closed cells show cell1 and
    // flags show cell3 whatever is under them, opened cells show cell2 with any count, and an
    // opened flagged cell shows cell5. After the end the whole board is shown: unflagged mines
    // cell4, flagged mines cell3, the opened mine cell5, wrong flags cell6, and other cells cell2
    // with their counts.
    public final void refreshCell(int row, int column) {
        if (!gameEnded) {
            if (!cells[row][column].opened && !cells[row][column].flagged) {
                buttons[row][column].setBackgroundResource(R.drawable.cell1);
            } else if (!cells[row][column].opened) {
                if (cells[row][column].value == 9) {
                    if (gameWon) {
                        buttons[row][column].setBackgroundResource(R.drawable.cell3);
                    } else if (gameEnded) {
                        buttons[row][column].setBackgroundResource(R.drawable.cell4);
                    } else {
                        buttons[row][column].setBackgroundResource(R.drawable.cell3);
                    }
                } else {
                    if (gameEnded) {
                        buttons[row][column].setBackgroundResource(R.drawable.cell6);
                        if (cells[row][column].value != 0) {
                            buttons[row][column].setText("");
                        }
                    } else {
                        buttons[row][column].setBackgroundResource(R.drawable.cell3);
                    }
                }
            } else if (!cells[row][column].flagged) {
                buttons[row][column].setBackgroundResource(R.drawable.cell2);
                if (cells[row][column].value != 0) {
                    buttons[row][column].setText("" + cells[row][column].value);
                    setNumberColor(row, column, cells[row][column].value);
                }
            } else {
                buttons[row][column].setBackgroundResource(R.drawable.cell5);
            }
        } else {
            if (cells[row][column].value == 9) {
                if (!cells[row][column].opened) {
                    if (!cells[row][column].flagged) {
                        buttons[row][column].setBackgroundResource(R.drawable.cell4);
                    } else {
                        buttons[row][column].setBackgroundResource(R.drawable.cell3);
                    }
                } else {
                    buttons[row][column].setBackgroundResource(R.drawable.cell5);
                }
            } else {
                if (cells[row][column].value != 0) {
                    if (!cells[row][column].flagged) {
                        buttons[row][column].setBackgroundResource(R.drawable.cell2);
                        buttons[row][column].setText("" + cells[row][column].value);
                        setNumberColor(row, column, cells[row][column].value);
                    } else {
                        buttons[row][column].setBackgroundResource(R.drawable.cell6);
                    }
                } else {
                    if (!cells[row][column].flagged) {
                        buttons[row][column].setBackgroundResource(R.drawable.cell2);
                    } else {
                        buttons[row][column].setBackgroundResource(R.drawable.cell6);
                    }
                }
            }
        }
    }


    // Shows the custom-game result dialog and sets onWin so onResume can show it again. Times are
    // hundredths of a second, e.g. 6543 gives seconds = 65, shown as "01:05." and "43".
    public final void showWinDialog(int lastTime, int bestTime) {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_win);

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        onWin = true;
        TextView title = dialog.findViewById(R.id.title),
                time1 = dialog.findViewById(R.id.time1),
                time2 = dialog.findViewById(R.id.time2),
                time11 = dialog.findViewById(R.id.time11),
                time111 = dialog.findViewById(R.id.time111),
                time22 = dialog.findViewById(R.id.time22),
                time222 = dialog.findViewById(R.id.time222);
        Button ok = dialog.findViewById(R.id.ok),
                rate = dialog.findViewById(R.id.rate);
        title.setShadowLayer(6, 3, 3, Color.BLACK);
        time1.setShadowLayer(1, 1, 1, Color.BLACK);
        time2.setShadowLayer(1, 1, 1, Color.BLACK);
        time11.setShadowLayer(4, 2, 2, Color.BLACK);
        time111.setShadowLayer(4, 2, 2, Color.BLACK);
        time22.setShadowLayer(4, 2, 2, Color.BLACK);
        time222.setShadowLayer(4, 2, 2, Color.BLACK);
        ok.setShadowLayer(4, 2, 2, Color.BLACK);
        rate.setShadowLayer(4, 2, 2, Color.BLACK);

        // set time
        int seconds = lastTime / 100;
        time11.setText(String.format("%02d", seconds / 60) + ":" + String.format("%02d", seconds % 60) + ".");
        time111.setText(String.format("%02d", lastTime % 100));
        seconds = bestTime / 100;
        time22.setText(String.format("%02d", seconds / 60) + ":" + String.format("%02d", seconds % 60) + ".");
        time222.setText(String.format("%02d", bestTime % 100));
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        ok.setOnClickListener(new DialogButtonListener(this, 3));
        rate.setOnClickListener(new DialogButtonListener(this, 4));
        dialog.setOnKeyListener(new DialogKeyListener());

    }

    // Same layout of times as showWinDialog, for preset games. The name field stays visible only
    // when the two times are equal, that is, when this run set or tied the stored best. The OK
    // listener gets both times and the EditText.
    public final void showOnlineWinDialog(int lastTime, int bestTime) {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_win_w);

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        onWin = true;
        TextView title = dialog.findViewById(R.id.title),
                time1 = dialog.findViewById(R.id.time1),
                time11 = dialog.findViewById(R.id.time11),
                time111 = dialog.findViewById(R.id.time111),
                time2 = dialog.findViewById(R.id.time2),
                time22 = dialog.findViewById(R.id.time22),
                time222 = dialog.findViewById(R.id.time222),
                nameText = dialog.findViewById(R.id.nameText);

        EditText nameEdit = dialog.findViewById(R.id.nameEdit);
        Button ok = dialog.findViewById(R.id.ok),
                cancel = dialog.findViewById(R.id.cancel);
        title.setShadowLayer(1, 1, 1, Color.BLACK);
        time1.setShadowLayer(1, 1, 1, Color.BLACK);
        time11.setShadowLayer(4, 2, 2, Color.BLACK);
        time111.setShadowLayer(4, 2, 2, Color.BLACK);
        time2.setShadowLayer(1, 1, 1, Color.BLACK);
        time22.setShadowLayer(4, 2, 2, Color.BLACK);
        time222.setShadowLayer(4, 2, 2, Color.BLACK);
        nameText.setShadowLayer(4, 2, 2, Color.BLACK);
        ok.setShadowLayer(4, 2, 2, Color.BLACK);
        cancel.setShadowLayer(4, 2, 2, Color.BLACK);

        // set time
        int seconds = lastTime / 100;
        time11.setText(String.format("%02d", seconds / 60) + ":" + String.format("%02d", seconds % 60) + ".");
        time111.setText(String.format("%02d", lastTime % 100));
        seconds = bestTime / 100;
        time22.setText(String.format("%02d", seconds / 60) + ":" + String.format("%02d", seconds % 60) + ".");
        time222.setText(String.format("%02d", bestTime % 100));
        if (lastTime != bestTime) {
            // editText VISIBILITY GONE
            nameText.setVisibility(View.GONE);
            nameEdit.setVisibility(View.GONE);
        }
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        ok.setOnClickListener(new GameClickListener(this, lastTime, bestTime, nameEdit));
        cancel.setOnClickListener(new DialogButtonListener(this, 2));
        dialog.setOnKeyListener(new DialogKeyListener());

    }

    // Stores the same game keys that saveState uses, without a suffix, plus onExit and stretched
    // and the current boardOrientation. Unlike saveState, the timer is not stopped here; only
    // pauseTime is brought up to date.
    @Override
    public final void onSaveInstanceState(Bundle savedStates) {
        savedStates.putInt("pressed", pressedCount);
        savedStates.putInt("marked", markedCount);
        savedStates.putInt("bombsCounter", bombsCounter);
        savedStates.putInt("orientation", boardOrientation);
        savedStates.putInt("t1", lastTime);
        savedStates.putInt("t2", bestTime);
        savedStates.putBoolean("start", gameStartPending);
        savedStates.putBoolean("startedGame", gameStarted);
        savedStates.putBoolean("end", gameEnded);
        savedStates.putBoolean("win", gameWon);
        savedStates.putBoolean("onWin", onWin);
        savedStates.putBoolean("onExit", onExit);
        savedStates.putBoolean("stretched", stretched);
        CellCodec codec = new CellCodec(1);
        StringBuilder boardFilled = new StringBuilder();
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                boardFilled.append(codec.encode(cells[i][j]));
                boardFilled.append("/");
            }
        }
        savedStates.putString("boardFilled", boardFilled.toString());

        if (!gameEnded) {
            pauseTime = SystemClock.elapsedRealtime();
            savedStates.putLong("chronometer", timer.getBase());
        } else {
            savedStates.putLong("chronometer", timerBase);
        }
        savedStates.putLong("lastPause", pauseTime);
        savedStates.putString("chronometerText", timer.getText().toString());

        // A showing dialog is dismissed so its window does not outlive the activity; the onWin and
        // onExit values saved above bring it back in onResume.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        super.onSaveInstanceState(savedStates);
    }


    // firstStart tells onResume that onStart has just run, so it can tell a new activity from a
    // return from pause alone.
    @Override
    public final void onStart() {
        super.onStart();
        firstStart = true;
    }

    // A running timer that has ticked is stopped and the stop time kept, so onResume can move its
    // base forward by the paused gap.
    @Override
    public final void onPause() {
        super.onPause();
        if (!gameEnded && !timer.getText().equals("00:00") && !timer.getText().equals("0:00")) {
            pauseTime = SystemClock.elapsedRealtime();
            timer.stop();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Frees the loaded sounds; the pool cannot be used after this.
        soundPool.release();
    }

    // Full-screen, immersive-sticky flags are set again on every resume. There are three paths: a
    // fresh start with firstResume set does layout, settings and board building; the first resume
    // after onStart without onRestart (right after onCreate) does the same using the layout
    // onCreate set; any other resume only restarts a running timer.
    @Override
    public final void onResume() {
        super.onResume();

        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        if (firstResume) {
            firstResume = false;
            if (customGame) {
                applyLayout();
                loadSettings("saved");
            } else {
                // Each preset level has its own save suffix, WE, WM or WD, so saved games of
                // different levels do not overwrite one another.
                switch (difficulty) {
                    case 1:
                        applyLayout();
                        loadSettings("savedWE");
                        break;
                    case 2:
                        applyLayout();
                        loadSettings("savedWM");
                        break;
                    case 3:
                        applyLayout();
                        loadSettings("savedWD");
                        break;
                }

            }
            bindViews();
            createBoard();
        } else if (firstStart && !restarted) {
            boardLayout = findViewById(R.id.board);
            if (customGame) {
                loadSettings("saved");
            } else {
                switch (difficulty) {
                    case 1:
                        loadSettings("savedWE");
                        break;
                    case 2:
                        loadSettings("savedWM");
                        break;
                    case 3:
                        loadSettings("savedWD");
                        break;
                }

            }
            bindViews();
            createBoard();
        } else if (!gameEnded && !timer.getText().equals("00:00") && !timer.getText().equals("0:00")) {
            // Moves the base forward by the time spent paused, so the shown time carries on from
            // where onPause stopped it.
            timer.setBase(SystemClock.elapsedRealtime() + timer.getBase() - pauseTime);
            timer.start();
            restarted = false;
        }
        // Cleared here, so a resume that follows only onPause goes to the timer branch.
        firstStart = false;

        // Dialogs that were open when the state was saved are shown again; a win picks the custom
        // or preset dialog just as saveScore did.
        if (onExit) {
          showExitDialog();
        }
        if (onWin) {
            if (customGame) {
                showWinDialog(lastTime, bestTime);
            } else {
                showOnlineWinDialog(lastTime, bestTime);
            }
        }

    }
    // Marks that the activity is coming back from a stop, so the next onResume does not rebuild
    // the board.
    @Override
    public final void onRestart() {
        super.onRestart();
        restarted = true;
    }
}
