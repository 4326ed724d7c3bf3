package com.garsadex.vseeker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class LaunchTest extends GameTestBase {

    @Test
    public void beginnerBoardFromTheLauncher() {
        start((Integer) null);
        assertEquals(14, activity.boardLayout.getChildCount());
        assertEquals(9, activity.buttons[0].length);
        assertEquals("015", counter());
        assertEquals("00:00", timer());
    }
}
