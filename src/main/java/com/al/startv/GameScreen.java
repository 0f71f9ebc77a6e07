package com.al.startv;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.al.bpgamedev.GameMidlet;
import com.al.bpgamedev.util.Timer;
import com.al.startv.minigame.MiniGame;

/**
 * The game's screen: it runs a minigame on a thread of its own at about 15 frames a second and
 * draws its loading bar, its rounds and the result screen between them.
 */
public final class GameScreen extends Canvas implements Runnable {

    private static final int FRAME_PERIOD = 66;

    private final GameMidlet app;

    private final MiniGame game;

    private final Vector keys = new Vector();

    private volatile boolean running;

    public GameScreen(GameMidlet app, MiniGame game) {
        this.app = app;
        this.game = game;
        game.setScreen(this);
        setFullScreenMode(true);
    }

    public final GameMidlet getApp() {
        return app;
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Ends the loop; the game thread releases the minigame after its last frame.
     */
    public final void stop() {
        running = false;
    }

    public final void run() {
        game.load();
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frame(now - last);
            last = now;

            long wait = FRAME_PERIOD - (System.currentTimeMillis() - now);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        game.release();
    }

    /**
     * One pass of the loop: the keys go to the round being played, or on the result screen the
     * next key starts the next round, or after the last level ends the game.
     */
    final void frame(long deltaTime) {
        Vector pressed;
        synchronized (keys) {
            pressed = new Vector();
            for (int i = 0; i < keys.size(); i++) {
                pressed.addElement(keys.elementAt(i));
            }
            keys.removeAllElements();
        }

        if (game.isPaused()) {
            return;
        }

        if (game.getState() == MiniGame.STATE_PLAYING) {
            game.frame(pressed, deltaTime);
        } else if (game.getState() == MiniGame.STATE_OVER && pressed.size() > 0) {
            if (game.getLevel() >= game.getLevelCount()) {
                app.exit();
            } else {
                game.nextRound();
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        synchronized (keys) {
            keys.addElement(new Integer(keyCode));
        }
    }

    protected final void paint(Graphics g) {
        if (game.getState() == MiniGame.STATE_PLAYING) {
            game.draw(g);
            return;
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (game.getState() == MiniGame.STATE_OVER) {
            String[] lines = game.getResultLines();
            for (int i = 0; i < lines.length; i++) {
                game.drawText(g, lines[i], 4, 20 + i * 30);
            }
        } else {
            g.setColor(0xFFFFFF);
            g.drawRect(20, getHeight() / 2, getWidth() - 40, 10);
            g.fillRect(20, getHeight() / 2, (getWidth() - 40) * game.getLoadingProgress() / 100, 10);
        }
    }

    /** The time left as a bar across the top of the screen, in proportion to the limit. */
    public final void drawTimer(Graphics g) {
        Timer timer = game.getTimer();
        g.setColor(0x00C000);
        g.fillRect(0, 0, (int) (getWidth() * timer.getRemaining() / timer.getLimit()), 6);
    }

    /** Every occurrence of from in text replaced by to. */
    public static String replace(String text, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(from, start)) >= 0) {
            result.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        return result.append(text.substring(start)).toString();
    }
}
