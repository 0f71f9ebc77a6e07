/*
 * Runs the game in one MicroEmulator host shared by all tests, reading the minigame and its
 * private fields by reflection and pressing keys through the host's display. The tests share the
 * same running MusicBox, so each starts with playing(), which goes past any result screen an
 * earlier test left.
 */
package com.al.startv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.al.startv.minigame.MiniGame;
import com.al.startv.util.VibrationHelper;
import com.obmerel.minigame.musicBox.MusicBox;

/**
 * The game as it runs in MicroEmulator: started by the host, its keys pressed on the device.
 */
public class GameTest {

    private static MusicBox game;

    @BeforeClass
    public static void start() throws Exception {
        // Polls up to 100 times 50 ms for the host to make the game screen current.
        for (int i = 0; i < 100 && Host.display().getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        game = (MusicBox) Host.field(Host.display().getCurrent(), "game");
    }

    private static void awaitState(int state) throws Exception {
        // Up to 200 polls of 50 ms, then the state must match.
        for (int i = 0; i < 200 && game.getState() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, game.getState());
    }

    /** Waits for the round to play, going on from a result screen. */
    private static void playing() throws Exception {
        if (game.getState() == MiniGame.STATE_OVER) {
            // On the result screen a key starts another round.
            Host.display().keyPressed('5');
        }
        awaitState(MiniGame.STATE_PLAYING);
    }

    private static byte slotState(int n) throws Exception {
        return ((byte[]) Host.field(game, "slotStates"))[n];
    }

    @Test
    public void startShowsTheMusicBoxPlayingAfterLoading() throws Exception {
        assertTrue(Host.display().getCurrent() instanceof GameScreen);
        awaitState(MiniGame.STATE_PLAYING);
        assertEquals(100, game.getLoadingProgress());
    }

    @Test
    public void hitScoresAndFiveMistakesLoseTheRound() throws Exception {
        playing();
        int score = game.getScore();
        int level = game.getLevel();
        int slot = -1;
        for (int i = 0; i < 200 && slot < 0; i++) {
            for (int n = 0; n < 9; n++) {
                // States 1 and 2 mark a slot this test strikes; the search gives up after 200
                // polls of 20 ms.
                if (slotState(n) > 0 && slotState(n) < 3) {
                    slot = n;
                }
            }
            Thread.sleep(20);
        }
        Host.display().keyPressed(Host.keyOf(slot));
        boolean emptied = false;
        for (int i = 0; i < 200 && !emptied; i++) {
            Thread.sleep(10);
            // Polls until the score has risen and the slot is empty, up to 200 times 10 ms.
            emptied = game.getScore() > score && slotState(slot) == 0;
        }
        assertTrue(emptied);
        assertEquals(score + 10, game.getScore());

        for (int i = 0; i < 5; i++) {
            // Key -8 five times must end the round with the level unchanged, since only a win
            // raises it.
            Host.display().keyPressed(-8);
        }
        awaitState(MiniGame.STATE_OVER);
        assertEquals(level, game.getLevel());

        // The next round replays the same level.
        Host.display().keyPressed('5');
        awaitState(MiniGame.STATE_PLAYING);
        assertEquals(level, game.getLevel());
    }

    @Test
    public void pausingTheMidletHoldsTheTimer() throws Exception {
        playing();
        MIDletAccess access = MIDletBridge.getMIDletAccess(Host.midlet());
        // pauseApp reaches MusicBoxMidlet.pauseApp, which holds the timer; the time left must not
        // move over 300 ms.
        access.pauseApp();
        long held = game.getTimer().getRemaining();
        Thread.sleep(300);
        assertEquals(held, game.getTimer().getRemaining());

        // startApp with the screen already built resumes the timer, so after 300 ms less time is
        // left, yet less than a second less.
        access.startApp();
        Thread.sleep(300);
        long left = game.getTimer().getRemaining();
        assertTrue(left < held && left > held - 1000);
    }

    @Test
    public void vibrateHandsTheDurationToTheDevice() throws Exception {
        final Device device = DeviceFactory.getDevice();
        final int[] asked = { -1 };
        // The device is swapped for a proxy that records the vibrate argument and passes every
        // other call to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("vibrate")) {
                    asked[0] = ((Integer) args[0]).intValue();
                    return Boolean.TRUE;
                }
                return method.invoke(device, args);
            }
        }));
        try {
            VibrationHelper helper = new VibrationHelper(Host.midlet());
            helper.vibrate(300);
            assertEquals(300, asked[0]);
            helper.vibrate(0);
            assertEquals(0, asked[0]);
        } finally {
            // The real device is restored even on failure, so later tests use it.
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void replaceTakesEveryOccurrence() {
        assertEquals("Round: 30  Total: 230, 230", GameScreen.replace(GameScreen.replace("Round: xxx  Total: yyy, yyy", "xxx", "30"), "yyy", "230"));
        // Matching resumes in the original text after each hit, so inserted text is not searched
        // again: "xx" becomes "xx" + "xx".
        assertEquals("xxxx", GameScreen.replace("xx", "x", "xx"));
    }
}
