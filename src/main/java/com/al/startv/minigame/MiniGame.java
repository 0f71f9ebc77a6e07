package com.al.startv.minigame;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.al.bpgamedev.util.Timer;
import com.al.startv.GameScreen;

/**
 * The base of a minigame: its state, level, score, round timer, sounds and result texts. The
 * GameScreen's loop drives it through load, frame, draw and nextRound.
 */
public abstract class MiniGame {

    public static final int STATE_NEW = 0, STATE_LOADING = 1, STATE_PLAYING = 2, STATE_OVER = 3;

    private final String name;

    private final int levelCount;

    private int language;

    private int level;

    private int state = STATE_NEW;

    private int loadingProgress;

    private int score;

    /** The total score when the current round started. */
    protected int baseScore;

    private boolean won;

    private boolean paused, timerHeld;

    private Timer timer = new Timer();

    private Hashtable sounds = new Hashtable();

    /** Every path loadSound has tried, whether the device could open it or not. */
    private Vector soundPaths = new Vector();

    private Player currentSound;

    private String[] resultTexts = new String[6];

    private GameScreen screen;

    public MiniGame(String name, int levelCount) {
        this.name = name;
        this.levelCount = levelCount;
    }

    protected abstract void update();

    protected abstract void render(Graphics g);

    /** Returns -1 for a loss, 1 for a win and 0 while the round goes on. */
    protected abstract int checkResult();

    protected abstract void saveState();

    protected abstract void restart();

    protected void handleKey(int key, long deltaTime) {
    }

    protected void loadResources() {
        state = STATE_LOADING;
        setLoadingProgress(0);
    }

    // driven by the screen
    public final void setScreen(GameScreen screen) {
        this.screen = screen;
    }

    public final GameScreen getScreen() {
        return screen;
    }

    public final void load() {
        loadResources();
        state = STATE_PLAYING;
    }

    /**
     * One frame of play: the keys pressed since the last frame, the update, the drawing, then the
     * result. A non-zero result ends the round; a win moves on to the next level.
     */
    public final void frame(Vector keys, long deltaTime) {
        for (int i = 0; i < keys.size(); i++) {
            handleKey(((Integer) keys.elementAt(i)).intValue(), deltaTime);
        }
        update();
        screen.repaint();
        screen.serviceRepaints();

        int result = checkResult();
        if (result != 0) {
            state = STATE_OVER;
            won = result > 0;
            if (won) {
                level++;
            }
            saveState();
            screen.repaint();
        }
    }

    public final void draw(Graphics g) {
        render(g);
    }

    public final void nextRound() {
        baseScore = score;
        restart();
        state = STATE_PLAYING;
    }

    /** The lines of the result screen: level title, goal, the won or lost line, scores, hint. */
    public final String[] getResultLines() {
        return new String[] { resultTexts[0], resultTexts[1], won ? resultTexts[2] : resultTexts[3], resultTexts[4], resultTexts[5] };
    }

    public final boolean isPaused() {
        return paused;
    }

    public final int getState() {
        return state;
    }

    public final int getLevelCount() {
        return levelCount;
    }

    public final void setLanguage(int language) {
        this.language = language;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getLevel() {
        return level;
    }

    protected final void setLoadingProgress(int progress) {
        loadingProgress = progress;
        if (screen != null) {
            screen.repaint();
            screen.serviceRepaints();
        }
    }

    public final int getLoadingProgress() {
        return loadingProgress;
    }

    // timer
    public final Timer getTimer() {
        return timer;
    }

    protected final void setTimeLimit(long limit) {
        timer.setLimit(limit);
    }

    protected final void startTimer() {
        timer.start();
    }

    protected final void pauseTimer() {
        timer.pause();
    }

    protected final void resumeTimer() {
        timer.resume();
    }

    // sound
    /**
     * Opens the clip once per path. Where the device cannot play it, the sound is left out.
     */
    protected final void loadSound(String path) {
        if (soundPaths.contains(path)) {
            return;
        }
        soundPaths.addElement(path);
        try {
            InputStream in = getClass().getResourceAsStream(path);
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.prefetch();
            sounds.put(path, player);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("no sound ").append(path).append(": ").append(e).toString());
        }
    }

    protected final void playSound(String path) {
        Player player = (Player) sounds.get(path);
        if (player != null) {
            try {
                player.setMediaTime(0);
                player.start();
                currentSound = player;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected final void stopSound() {
        if (currentSound != null) {
            try {
                currentSound.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentSound = null;
        }
    }

    protected final void unloadSounds() {
        stopSound();
        for (Enumeration e = sounds.elements(); e.hasMoreElements();) {
            ((Player) e.nextElement()).close();
        }
        sounds.clear();
        soundPaths.removeAllElements();
    }

    // score
    protected final void addScore(int points) {
        score += points;
    }

    public final int getScore() {
        return score;
    }

    /** Holds the game thread; the round's timer goes on. */
    protected final void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // drawing
    public final void drawText(Graphics g, String text, int x, int y) {
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected final void drawScore(Graphics g, boolean total) {
        drawText(g, String.valueOf(total ? score : score - baseScore), 4, 10);
    }

    protected final void drawLimit(Graphics g) {
        drawText(g, String.valueOf((timer.getRemaining() + 999) / 1000), 200, 10);
    }

    protected final void setResultTexts(String title, String goal, String wonLine, String lostLine, String scores, String hint) {
        resultTexts = new String[] { title, goal, wonLine, lostLine, scores, hint };
    }

    // life cycle
    public void onPause() {
        paused = true;
        timerHeld = timer.isRunning();
        timer.pause();
        stopSound();
    }

    public void onResume() {
        paused = false;
        if (timerHeld) {
            timer.resume();
        }
    }

    public void release() {
        timer.stop();
        unloadSounds();
    }
}
