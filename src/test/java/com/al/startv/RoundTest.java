/*
 * Checks the round rules on fresh music boxes, each in a Host.Round whose frames the test steps at
 * 66 ms each, apart from the host's own loop. Setting the timer's limit to 0 stops it with nothing
 * left, which ends a round on the next frame.
 */
package com.al.startv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.al.bpgamedev.util.RecordStore;
import com.al.startv.minigame.MiniGame;

/**
 * The rules of the rounds, each on a music box of its own whose loop the test steps.
 */
public class RoundTest {

    @BeforeClass
    public static void start() {
        // GameScreen needs the MIDlet, so the host is started first.
        Host.midlet();
    }

    private static int number(Host.Round round, String name) throws Exception {
        // Reads a private numeric field of the music box.
        return ((Number) Host.field(round.game, name)).intValue();
    }

    @Test
    public void roundEndsOnTimeWonOnlyByItsOwnPoints() throws Exception {
        Host.Round round = new Host.Round(0);
        round.score(250);
        // A limit of 0 stops the timer with no time left, so this frame ends the round.
        round.game.getTimer().setLimit(0);
        round.frame();
        assertEquals(MiniGame.STATE_OVER, round.game.getState());
        assertEquals(1, round.game.getLevel());
        // After the win the won line is chosen, and the round's and total points are both 250.
        assertArrayEquals(new String[] { "Level 2", "Goal: 250 points", "You won! Total: 250", "Round: 250  Total: 250", "Keys 1-9; never strike bombs" }, round.game.getResultLines());

        // A key on the result screen starts the next round with the total as its base score and a
        // refilled timer.
        round.press('0');
        assertEquals(MiniGame.STATE_PLAYING, round.game.getState());
        assertEquals(1, round.game.getLevel());
        assertTrue(round.game.getTimer().getRemaining() > 49000);

        // the total reaches level 1's 250, the round's own points do not
        round.game.getTimer().setLimit(0);
        // Round points are score minus base score, 250 - 250 = 0, so this round is lost and the
        // level stays 1.
        round.frame();
        assertEquals(MiniGame.STATE_OVER, round.game.getState());
        assertEquals("You lost. Total: 250", round.game.getResultLines()[2]);
        assertEquals("Round: 0  Total: 250", round.game.getResultLines()[3]);

        round.press('0');
        assertEquals(MiniGame.STATE_PLAYING, round.game.getState());
        assertEquals(1, round.game.getLevel());
    }

    @Test
    public void bombsAndEmptySlotsAreMistakes() throws Exception {
        Host.Round round = new Host.Round(1);
        // Waits for a bomb that is the first showing slot under its label, then strikes it.
        round.press(Host.keyOf(round.awaitNote(true)));
        assertEquals(1, number(round, "mistakes"));

        int empty = 0;
        // Takes the first slot with state 0; its key strikes nothing.
        while (round.slot("slotStates", empty) != 0) {
            empty++;
        }
        round.press(Host.keyOf(empty));
        assertEquals(2, number(round, "mistakes"));
        assertEquals(0, round.game.getScore());
    }

    @Test
    public void numberedNotesAreStruckByTheirNumber() throws Exception {
        Host.Round round = new Host.Round(3);
        int slot = round.awaitNote(false);
        // A label n is struck by key n, found at index n - 1 of Host.keyOf.
        round.press(Host.keyOf(round.slot("slotLabels", slot) - 1));
        assertEquals(10, round.game.getScore());
        assertEquals(5, round.slot("slotStates", slot));
        assertEquals(0, number(round, "mistakes"));
    }

    @Test
    public void emptyGaugeHoldsPlayUntilStarAndPoundRefillIt() throws Exception {
        Host.Round round = new Host.Round(2);
        // 100 frames of 66 ms with no keys drain the gauge, and the timer stops with it.
        for (int i = 0; i < 100; i++) {
            round.frame();
        }
        assertEquals(0, number(round, "gauge"));
        assertFalse(round.game.getTimer().isRunning());

        // a pause of the MIDlet meanwhile leaves the timer held
        round.game.onPause();
        round.game.onResume();
        assertFalse(round.game.getTimer().isRunning());

        round.press('*');
        round.press('*');
        assertEquals(4, number(round, "gauge"));

        for (int i = 1; i < 25; i++) {
            // After the two '*' presses the 24 presses go '#', '*' in turn, none of them counted
            // as a mistake.
            round.press(i % 2 == 1 ? '#' : '*');
        }
        assertTrue(round.game.getTimer().isRunning());
        assertEquals(Boolean.TRUE, Host.field(round.game, "playing"));
        assertEquals(0, number(round, "mistakes"));
    }

    @Test
    public void aThirdOfTheTimeLeftDoublesTheNotesAtOnce() throws Exception {
        Host.Round round = new Host.Round(1);
        round.frame();
        assertEquals(3, number(round, "maxActive"));

        // With 16000 ms left on a fresh start, the next frame raises maxActive from 3 to 6.
        round.game.getTimer().setLimit(16000);
        round.game.getTimer().start();
        round.frame();
        assertEquals(6, number(round, "maxActive"));

        // the round is lost and played again: its speed-up comes once more
        round.game.getTimer().setLimit(0);
        round.frame();
        // A key on the lost round's result screen starts the round again at 3 notes, so the
        // speed-up resets each round.
        round.press('*');
        assertEquals(3, number(round, "maxActive"));
        round.game.getTimer().setLimit(16000);
        round.game.getTimer().start();
        round.frame();
        assertEquals(6, number(round, "maxActive"));
    }

    @Test
    public void aStoreWithNoTextsFailsToOpen() {
        try {
            // The resource "/-nothing.txt" does not exist, so open throws before reading.
            new RecordStore().open("-nothing");
            fail();
        } catch (IOException e) {
            // expected
        }
    }
}
