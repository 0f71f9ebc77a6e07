package com.al.bpgamedev;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import com.al.bpgamedev.util.RecordStore;

/**
 * The framework's MIDlet base: it holds the game's one text store and lets the game end itself.
 */
public abstract class GameMidlet extends MIDlet {

    private final RecordStore recordStore = new RecordStore();

    public final MIDlet getMidlet() {
        return this;
    }

    public final RecordStore getRecordStore() {
        return recordStore;
    }

    /**
     * Ends the game: destroyApp releases it, then the host is told that the MIDlet is done.
     */
    public final void exit() {
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        notifyDestroyed();
    }
}
