/*
 * One class serves two roles, chosen by the constructor: a cell listener, whose nameEdit is null,
 * and the OK button of a standard win dialog. A cell tap first starts the timer on a new game,
 * then goes to MainActivity's open or flag handler according to vaccineMode. The OK path checks
 * the name, posts the form on a new thread, reports the result through activity.dialogHandler,
 * then clears onWin and closes activity.dialog.
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.garsadex.vseeker.MainActivity;
import com.garsadex.vseeker.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A tap on a cell (row, column), or OK on the win dialog of a standard game (nameEdit), which
 * sends a new best time with the player's name to the world ranking.
 */
public class GameClickListener implements View.OnClickListener {
    private final int row, column, bestTime;
    private final MainActivity activity;
    private final EditText nameEdit;

    public GameClickListener(int row, int column, MainActivity activity, int[] clickState) {
        this.row = row;
        this.column = column;
        this.activity = activity;
        this.bestTime = 0;
        this.nameEdit = null;
    }

    public GameClickListener(MainActivity activity, int lastTime, int bestTime, EditText nameEdit) {
        this.row = this.column = 0;
        this.activity = activity;
        this.bestTime = bestTime;
        this.nameEdit = nameEdit;
    }

    @Override
    public void onClick(View v) {
        // A null nameEdit marks a cell listener, because only the win-dialog constructor sets it.
        if (nameEdit != null) {
            submit();
            return;
        }
        // The first touch of a new game starts the timer from 00:00.
        if (activity.gameStartPending) {
            activity.gameStartPending = false;
            activity.gameStarted = true;
            activity.timer.setBase(SystemClock.elapsedRealtime());
            activity.timer.start();
        }
        // In vaccine mode a plain tap flags, making the same call that a long press makes.
        if (activity.vaccineMode) {
            activity.onCellLongClick(row, column);
        } else {
            activity.onCellClick(row, column);
        }
    }

    // The name field is shown only when this run set or tied the best time; without it OK only
    // closes. The outcome comes back through dialogHandler.
    private void submit() {
        if (nameEdit.getVisibility() == View.VISIBLE) {
            String name = nameEdit.getText().toString().trim();
            // An empty or blank name shows an error and returns before the dialog closes, so the
            // player can try again.
            if (name.isEmpty()) {
                nameEdit.setError(activity.getString(R.string.name_empty));
                return;
            }
            String address = activity.getString(R.string.ranking_url);
            // The name is URL-encoded as UTF-8, so a space becomes +. The id, difficulty and time
            // are appended as they are.
            String form = "name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&id=" + activity.userId
                    + "&difficulty=" + MainActivity.difficulty + "&time=" + bestTime;
            // The handler is copied into a local, so the thread does not read the activity's field
            // later.
            DialogHandler handler = activity.dialogHandler;
            // The request runs off the UI thread, because Android refuses network calls on the
            // main thread. The handler then receives 1 for success and 0 otherwise.
            new Thread(() -> handler.sendEmptyMessage(send(address, form) ? 1 : 0)).start();
        }
        activity.onWin = false;
        activity.dialog.dismiss();
    }

    private static boolean send(String address, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Five-second connect and read timeouts limit how long the thread can wait.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the body stream completes it before getResponseCode waits for the reply.
            // Only 200 counts as sent, and any IOException, including a timeout, counts as not
            // sent.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }
}
