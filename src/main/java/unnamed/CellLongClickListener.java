/*
 * Handles a long press on one cell: it vibrates if that is on, passes the row and column to
 * MainActivity's flag toggle, and consumes the press.
 */
package unnamed;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.garsadex.vseeker.MainActivity;

/** A long press flags or unflags a cell, with a short vibration, and no tap follows it. */
public class CellLongClickListener implements View.OnLongClickListener {
    private final int row, column;
    private final MainActivity activity;

    public CellLongClickListener(int row, int column, MainActivity activity, int[] clickState) {
        this.row = row;
        this.column = column;
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        // vibrationOn is the static setting that the options dialog writes, and it is read again
        // at each press.
        if (MainActivity.vibrationOn) {
            ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
        }
        activity.onCellLongClick(row, column);
        // Returning true marks the long click as handled, which stops the view from firing its
        // click listener afterwards.
        return true;
    }
}
