/*
 * Removes the stored view from its parent on any click of the view it listens to.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

/** A tap on the virus overlay takes it off the screen; the board under it stays. */
public class ViewClickListener implements View.OnClickListener {
    private final View view;

    public ViewClickListener(View view, int kind) {
        this.view = view;
    }

    /**
     * The stored view is removed, not the clicked v, and it must still have a parent.
     */
    @Override
    public void onClick(View v) {
        ((ViewGroup) view.getParent()).removeView(view);
    }
}
