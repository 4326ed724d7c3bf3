/*
 * Plays boards to a win and checks the dialog that follows. A custom game compares each time with
 * the best one kept. A standard game asks for a name and posts it to a local HTTP server listening
 * on the port of the app's ranking_url. Cancel, or no server at all, sends nothing. received
 * gathers each request body so a test can wait for it with a timeout, and stopRanking frees the
 * port after every test.
 */
package com.garsadex.vseeker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WinTest extends GameTestBase {
    private HttpServer ranking;
    /**
     * Filled from the server's handler thread and read by the test thread, so the queue's blocking
     * poll doubles as the wait for the send.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @After
    public void stopRanking() {
        if (ranking != null) {
            // A delay of 0 stops at once, without waiting for open exchanges to finish.
            ranking.stop(0);
        }
    }

    // receives on the port of the app's ranking setting, as the stand-in in stubs/ does
    private void startRanking() throws IOException {
        URI address = URI.create(activity.getString(R.string.ranking_url));
        // Only the port is taken from the setting; a backlog of 0 leaves the queue length to the
        // system default.
        ranking = HttpServer.create(new InetSocketAddress("127.0.0.1", address.getPort()), 0);
        ranking.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        ranking.start();
    }

    // The first tap starts the timer; every mine is flagged and the last cell opened seconds later.
    private void win(int seconds) {
        // Any non-mine cell starts the game, so the time between this tap and the last move is the
        // given number of seconds.
        int[] first = find(v -> v < 9);
        tap(first[0], first[1]);
        passSeconds(seconds);
        // Pass 0 flags every mine before pass 1 opens the rest, so a tap in pass 1 is what
        // completes the board; cells already flagged or opened, including those a tap opened in
        // passing, are left alone.
        for (int pass = 0; pass < 2; pass++) {
            for (int r = 0; r < activity.rowCount; r++) {
                for (int c = 0; c < activity.columnCount; c++) {
                    boolean mine = activity.cells[r][c].value == 9;
                    if (pass == 0 && mine && !activity.cells[r][c].flagged) {
                        longPress(r, c);
                    } else if (pass == 1 && !mine && !activity.cells[r][c].opened) {
                        tap(r, c);
                    }
                }
            }
        }
        assertTrue(activity.dialog.isShowing());
    }

    private String shownText(int id) {
        return ((TextView) activity.dialog.findViewById(id)).getText().toString();
    }

    private String shownTime(int minutesAndSeconds, int hundredths) {
        // The tests order these strings with compareTo, which follows time only because both parts
        // keep fixed-width digits, as in 00:05.
        return shownText(minutesAndSeconds) + shownText(hundredths);
    }

    private String toast() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, running the looper each round so a
        // toast posted after the background send can appear.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aCustomGameKeepsItsBestTime() {
        MainActivity.customGame = true;
        start((Integer) null);
        win(5);
        String first = shownTime(R.id.time11, R.id.time111);
        // On the first win the new time is also the best time.
        assertEquals(first, shownTime(R.id.time22, R.id.time222));
        back();
        assertTrue(activity.dialog.isShowing());
        // Rate starts a view intent for the app's store page while the dialog stays up.
        dialogClick(R.id.rate);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.garsadex.vseeker", store.getDataString());
        dialogClick(R.id.ok);
        assertFalse(activity.dialog.isShowing());

        touch(R.id.reset);
        win(8);
        // A slower eight-second win shows a later time, while the best time stays the first one.
        assertTrue(shownTime(R.id.time11, R.id.time111).compareTo(first) > 0);
        assertEquals(first, shownTime(R.id.time22, R.id.time222));
        dialogClick(R.id.ok);
        touch(R.id.reset);
        // A two-second win beats the first and becomes the new best.
        win(2);
        String faster = shownTime(R.id.time11, R.id.time111);
        assertTrue(faster.compareTo(first) < 0);
        assertEquals(faster, shownTime(R.id.time22, R.id.time222));
    }

    @Test
    public void aNamedBestTimeReachesTheRanking() throws Exception {
        start(1);
        startRanking();
        win(5);
        EditText name = activity.dialog.findViewById(R.id.nameEdit);
        assertEquals(View.VISIBLE, name.getVisibility());
        dialogClick(R.id.ok);
        // An empty name puts an error on the field, keeps the dialog open and sends nothing within
        // 300 ms.
        assertNotNull(name.getError());
        assertTrue(activity.dialog.isShowing());
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));

        name.setText("Ana Lee");
        dialogClick(R.id.ok);
        assertFalse(activity.dialog.isShowing());
        // The body is form-encoded, so the space in the name arrives as +; id and time come from
        // the activity's userId and bestTime.
        assertEquals("name=Ana+Lee&id=" + activity.userId + "&difficulty=1&time=" + activity.bestTime,
                received.poll(10, TimeUnit.SECONDS));
        assertEquals(activity.getString(R.string.sent), toast());
        // Pausing and resuming must not reopen the dialog after a successful send.
        controller.pause().resume();
        idle();
        assertFalse(activity.dialog.isShowing());
    }

    @Test
    public void cancelSendsNothing() throws Exception {
        start(2);
        startRanking();
        win(5);
        dialogClick(R.id.cancel);
        assertFalse(activity.dialog.isShowing());
        // Nothing arrives within 300 ms after cancel.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void withNoRankingTheNameIsNotSent() throws Exception {
        start(3);
        // No server is started here, so the send fails and the not_sent toast appears instead.
        win(5);
        ((EditText) activity.dialog.findViewById(R.id.nameEdit)).setText("Ana");
        dialogClick(R.id.ok);
        assertEquals(activity.getString(R.string.not_sent), toast());
    }
}
