package com.al.startv;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.obmerel.minigame.musicBox.MusicBox;

/**
 * Starts the game in MicroEmulator as the host does, once a test JVM, and plays rounds of the
 * music box frame by frame on screens of the test's own.
 */
final class Host {

    static MusicBoxMidlet midlet() {
        if (!(MIDletBridge.getCurrentMIDlet() instanceof MusicBoxMidlet)) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device", "org/microemu/device/large/device.xml", MusicBoxMidlet.class.getName() });
        }
        return (MusicBoxMidlet) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The key of number n + 1, which strikes slot n at levels 0 to 2. */
    static int keyOf(int n) {
        int[] codes = { '1', -1, '3', -3, -5, -4, '7', -2, '9' };
        return codes[n];
    }

    /** A round of the music box on a screen of its own, its loop stepped by the test. */
    static final class Round {

        final MusicBox game;

        final GameScreen screen;

        private final Graphics graphics = Image.createImage(240, 320).getGraphics();

        Round(int level) {
            game = new MusicBox(0, level);
            screen = new GameScreen(midlet(), game);
            game.load();
        }

        void frame() {
            screen.frame(66);
            screen.paint(graphics);
        }

        void press(int key) {
            screen.keyPressed(key);
            frame();
        }

        byte slot(String array, int n) throws Exception {
            return ((byte[]) field(game, array))[n];
        }

        /** Steps until a slot shows a note that a key can strike, a bomb when bombs is true. */
        int awaitNote(boolean bombs) throws Exception {
            for (int frames = 0; frames < 2000; frames++) {
                for (int n = 0; n < 9; n++) {
                    if (showing(n) && (slot("slotNotes", n) == 18) == bombs && !labelShowsBefore(n)) {
                        return n;
                    }
                }
                if (field(game, "playing").equals(Boolean.TRUE)) {
                    frame();
                } else {
                    // the gauge is empty: * and # in turn refill it
                    press(field(game, "starNext").equals(Boolean.TRUE) ? '*' : '#');
                }
            }
            throw new AssertionError("no note showed");
        }

        private boolean showing(int n) throws Exception {
            return slot("slotStates", n) > 0 && slot("slotStates", n) < 4;
        }

        /** A key strikes the first showing slot with its label, so a note behind another is left. */
        private boolean labelShowsBefore(int n) throws Exception {
            for (int i = 0; i < n; i++) {
                if (showing(i) && slot("slotLabels", i) == slot("slotLabels", n)) {
                    return true;
                }
            }
            return false;
        }

        /** Strikes notes until the given points are added. */
        void score(int points) throws Exception {
            int target = game.getScore() + points;
            while (game.getScore() < target) {
                press(keyOf(slot("slotLabels", awaitNote(false)) - 1));
            }
        }
    }
}
