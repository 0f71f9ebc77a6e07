package com.al.startv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game ends after the fifth level is won. It ends the MIDlet, so it runs in a JVM of its own.
 */
public class GameEndTest {

    @Test
    public void theKeyAfterTheLastLevelWonEndsTheGame() throws Exception {
        MusicBoxMidlet midlet = Host.midlet();
        GameScreen screen = (GameScreen) Host.field(midlet, "screen");
        Object game = Host.field(screen, "game");

        Host.Round round = new Host.Round(4);
        round.score(400);
        round.game.getTimer().setLimit(0);
        round.frame();
        assertEquals(5, round.game.getLevel());
        assertEquals("Level 5", round.game.getResultLines()[0]);
        assertEquals("Goal: 400 points", round.game.getResultLines()[1]);

        // The MIDlet's own loop is paused first and has taken a key since, so it is past its last
        // serviceRepaints: the host stops servicing repaints once the MIDlet is destroyed.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Vector keys = (Vector) Host.field(screen, "keys");
        screen.keyPressed('0');
        for (int i = 0; i < 250 && !keys.isEmpty(); i++) {
            Thread.sleep(20);
        }

        round.press('0');
        assertEquals(Boolean.FALSE, Host.field(screen, "running"));
        for (int i = 0; i < 250 && Host.field(game, "slotStates") != null; i++) {
            Thread.sleep(20);
        }
        assertNull(Host.field(game, "slotStates"));
    }
}
