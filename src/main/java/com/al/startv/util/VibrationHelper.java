/*
 * Holds the midlet's Display so callers can trigger device vibration.
 */
package com.al.startv.util;

import com.al.bpgamedev.GameMidlet;
import javax.microedition.lcdui.Display;

public final class VibrationHelper {

    private Display display;

    public VibrationHelper(GameMidlet midlet) {
        this.display = Display.getDisplay(midlet.getMidlet());
    }

    public final void vibrate(int duration) {
        // Duration is in milliseconds; zero stops vibrating, and the returned success flag is
        // dropped.
        this.display.vibrate(duration);
    }
}
