/*
 * Consumes back key events, both down and up, so the dialog never cancels on back. Any other key
 * returns false and is handled normally.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Keeps a win dialog up when back is pressed: only its own buttons close it. */
public class DialogKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
