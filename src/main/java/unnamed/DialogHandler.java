/*
 * A Handler on the main looper, so a message sent from the submission thread shows its toast on
 * the UI thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.garsadex.vseeker.MainActivity;
import com.garsadex.vseeker.R;

/** Brings the outcome of a ranking submission back to the UI thread: what 1, sent; else not. */
public class DialogHandler extends Handler {
    private final MainActivity activity;

    public DialogHandler(MainActivity activity, int kind) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only what is read: 1 shows the sent text, and any other value shows the not-sent text.
        Toast.makeText(activity, msg.what == 1 ? R.string.sent : R.string.not_sent, Toast.LENGTH_SHORT).show();
    }
}
