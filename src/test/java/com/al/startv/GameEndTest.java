package com.al.startv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The game ends after the fifth level is won. It ends the MIDlet, so it runs in a JVM of its own.
 */
public class GameEndTest {

    @Test
    public void theKeyAfterTheLastLevelWonEndsTheGame() throws Exception {
        MusicBoxMidlet midlet = Host.midlet();
        Object screen = Host.field(midlet, "screen");
        Object game = Host.field(screen, "game");

        Host.Round round = new Host.Round(4);
        round.score(400);
        round.game.getTimer().setLimit(0);
        round.frame();
        assertEquals(5, round.game.getLevel());
        assertEquals("Level 5", round.game.getResultLines()[0]);
        assertEquals("Goal: 400 points", round.game.getResultLines()[1]);

        round.press('0');
        assertEquals(Boolean.FALSE, Host.field(screen, "running"));
        for (int i = 0; i < 100 && Host.field(game, "slotStates") != null; i++) {
            Thread.sleep(20);
        }
        assertNull(Host.field(game, "slotStates"));
    }
}
