/*
 * Builds the game and its screen on the first startApp, then hands the host's pause and resume to
 * the game and its destroy to the screen.
 */
package com.al.startv;

import javax.microedition.lcdui.Display;

import com.al.bpgamedev.GameMidlet;
import com.al.startv.minigame.MiniGame;
import com.obmerel.minigame.musicBox.MusicBox;

/**
 * The game's MIDlet: it starts the music box at level 0 on the game screen.
 */
public final class MusicBoxMidlet extends GameMidlet {

    private MiniGame game;

    private GameScreen screen;

    protected final void startApp() {
        // The host calls startApp again after a pause; a screen already built marks that case.
        if (screen == null) {
            game = new MusicBox(0, 0);
            screen = new GameScreen(this, game);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        } else {
            game.onResume();
        }
    }

    protected final void pauseApp() {
        game.onPause();
    }

    protected final void destroyApp(boolean unconditional) {
        screen.stop();
    }
}
