/*
 * Runs a timed mini-game in which figures and bombs pop out of nine slots and the player must
 * press the matching key before each slot closes. update spawns slots and drains a gauge, render
 * advances every slot's animation state once per paint through drawSlot, and handleKey marks hits
 * or counts mistakes; all of them share the per-slot arrays slotStates, slotFrames, slotNotes and
 * slotLabels. From level 2 the gauge empties over time, which pauses play and the timer until
 * alternating star and pound presses refill it. checkResult ends the round at five mistakes, or
 * when time runs out by comparing the score gained with the level target, and saveState builds the
 * result texts from a record store. loadResources must run first, because it loads the images and
 * calls resetGame, which starts the timer.
 */
package com.obmerel.minigame.musicBox;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.al.bpgamedev.util.RecordStore;
import com.al.startv.GameScreen;
import com.al.startv.minigame.MiniGame;

public final class MusicBox extends MiniGame {

    /**
     * Drawn at pushButtonPosition; its height also sets how far the hand moves down for each
     * mistake in drawHand.
     */
    private Image pushButtonImage;

    /**
     * barImage holds two halves side by side: the left half is the bar frame and the right half is
     * the overlay for the empty part of the gauge.
     */
    private Image backgroundImage, barImage, handImage;

    private Sprite closeSprite;

    /**
     * Three frames stacked vertically, one for each row of slots (slots 0-2, 3-5 and 6-8).
     */
    private Sprite openSprite;

    /**
     * A 2x2 grid of frames; the appear state uses only frames 0 and 1, because slotFrames runs
     * 0..3 there and is halved.
     */
    private Sprite effectSprite;

    /**
     * Three frames side by side, shown one per paint while a slot is in the hit state 5.
     */
    private Sprite pressEffectSprite;

    private Sprite keySprite;

    /**
     * Frames 0 and 1 alternate every three paints for dancing figures; frame 2 is used for
     * numbered heads (notes 9 and up).
     */
    private Sprite danceSprite;

    /**
     * A 2x2 grid: frames 0 and 1 are the idle bomb, and frames 2 and 3 are the bomb after it has
     * been pressed.
     */
    private Sprite bombSprite;

    /**
     * A 3x3 grid of nine frames: notes 0-8 use frame note, and notes 9-16 use frame note - 9.
     */
    private Sprite headSprite;

    /**
     * Counts wrong presses and pressed bombs. At 5, checkResult ends the round as lost; at exactly
     * 4, drawHand makes the hand blink.
     */
    private byte mistakes = 0;

    private int startDelay = 250;

    /**
     * Counts updates since the speed-up fired; checkSpeedUp resets it to 0 at that moment.
     */
    private int waitFrames = 0;

    private boolean speedUpTriggered = false;

    /**
     * Per-slot frame counter within the current state; drawSlot resets it on every state change
     * except 3 to 4.
     */
    private int[] slotFrames = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Per-slot state: 0 empty, 1 just spawned, 2 appearing for 4 paints, 3 showing for 45 paints,
     * 4 expired, 5 hit for 3 paints, 6 clearing. Only states 1-3 can be hit.
     */
    private byte[] slotStates = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * What a slot shows: 0-8 a dancing figure, 9-16 a numbered head, 18 a bomb.
     */
    private byte[] slotNotes = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * The key number (1-9) that hits the slot, or -1 for none. For notes below 9 and for bombs it
     * is slot + 1; numbered heads get a random label not used by any other slot.
     */
    private byte[] slotLabels = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    /**
     * Updates to wait between spawns, indexed by level.
     */
    private final byte[] delayFrames = { 15, 10, 5, 5, 5 };

    /**
     * Note pool for each level; repeated entries weight the draw, e.g. level 1 draws a bomb (18) 2
     * times in 11 and level 3 draws note 16 2 times in 9.
     */
    private final byte[][] levelNoteSets = new byte[][] { new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 }, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 18, 18 }, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 18, 18 },
            new byte[] { 9, 10, 11, 12, 13, 14, 15, 16, 16 }, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 18, 18, 9, 10, 11, 12, 13, 14, 15, 16, 16 } };

    /**
     * Points needed above baseScore to win each level; each hit is worth 10, so level 0 needs 20
     * hits.
     */
    private final int[] levelScores = new int[] { 200, 250, 300, 350, 400 };

    /**
     * Most slots that may be open at once: level + 2 at the start, doubled (capped at 7) by
     * checkSpeedUp. It stays below 9, so the spawn loop in update can find an empty slot.
     */
    private byte maxActive = 0;

    /**
     * Raised when update spawns a slot and lowered when drawSlot clears it, so it tracks the
     * number of non-empty slots.
     */
    private byte activeCount = 0;

    private int spawnDelay = 0;

    /**
     * Passed to delay after every mistake and every pressed bomb.
     */
    private int pauseDuration = 500;

    /**
     * Counts updates for the key animation; drawKey wraps it, and the refill keys set it to frame
     * * 3.
     */
    private int keyFrame = 0;

    private Random random = new Random();

    /**
     * playing is false while the gauge is empty; starNext says whether star (true) or pound
     * (false) is the refill key accepted next. resetGame does not reset starNext, so a refill can
     * begin on either key.
     */
    private boolean playing, starNext = true;

    /**
     * Drains by drainStep each update from level 2 on; at 1 per update, a full gauge of 100
     * empties in 100 updates.
     */
    private byte gauge = 100, gaugeMax = 100;

    private byte gaugeStep = 4, drainStep = 1;

    /**
     * Round length in seconds for each level; resetGame multiplies it by 1000 for the timer.
     */
    private final byte[] levelDurations = { 40, 50, 60, 70, 80 };

    /**
     * Counts paints while mistakes is 4, driving the hand's blink in drawHand.
     */
    private int handFrame = 0;

    /**
     * Index 0 is the star-key click, 1 the mistake or bomb sound, 2 the hit sound.
     */
    private String[] soundFiles = { "/click1.wav", "/false.wav", "/true.wav" };

    // positions
    private int[][] buttonPositions = { { 48, 135 }, { 95, 135 }, { 142, 135 } };

    /**
     * Three rows of three slots. For levels 0-2 the index is the key number minus one, e.g. key 7
     * hits slot 6.
     */
    private int[][] slotPositions = { { 59, 130 }, { 97, 130 }, { 135, 130 }, { 53, 155 }, { 97, 156 }, { 143, 156 }, { 48, 187 }, { 99, 187 }, { 147, 187 } };

    /**
     * Subtracted from a slot's position so that figures and bombs are drawn above the opening.
     */
    private int[] spriteOffset = { 12, 50 };

    private int[] effectOffset = { 20, 35 };

    private int[] pressOffset = { 20, 53 };

    private int[] keyPosition = { 99, 251 };

    private int[] barPosition = { 4, 90 };

    /**
     * Head offsets, indexed by the dance sprite's current frame (0, 1 or 2).
     */
    private int[][] headOffsets = { { 0, 19 }, { 5, 19 }, { -1, 19 } };

    private int[] labelOffset = { 8, 9 };

    private final int[] pushButtonPosition = { 192, 35 };

    private final int[] handPosition = { 200, 32 };

    // constructor
    public MusicBox(int lang, int level) {
        // Joins the text "music box" with the current time in milliseconds to build the name
        // passed to MiniGame.
        super(new StringBuffer().append("music box").append(System.currentTimeMillis()).toString(), 5);

        setLanguage(lang);
        setLevel(level);

        // resetGame, called from loadResources, sets playing for every level; this only affects
        // the time before that call.
        if (getLevel() >= 2) {
            playing = true;
        }
    }

    /**
     * Loads the images and slices the sprite sheets into frames, then resets the game. An
     * exception leaves the later fields unloaded and skips resetGame, because the whole body
     * shares one catch.
     */
    protected final void loadResources() {
        super.loadResources();
        try {
            backgroundImage = Image.createImage("/musicBoxBG.jpg");

            setLoadingProgress(10);

            Image closeSpriteImage = Image.createImage("/close.png");
            closeSprite = new Sprite(closeSpriteImage, closeSpriteImage.getWidth(), closeSpriteImage.getHeight());

            Image openSpriteImage = Image.createImage("/open.png");
            // Sprite frames are numbered row by row, so a height of /3 gives three frames stacked
            // vertically.
            openSprite = new Sprite(openSpriteImage, openSpriteImage.getWidth(), openSpriteImage.getHeight() / 3);

            Image pressEffectSpriteImage = Image.createImage("/presseffect.png");
            pressEffectSprite = new Sprite(pressEffectSpriteImage, pressEffectSpriteImage.getWidth() / 3, pressEffectSpriteImage.getHeight());

            Image effectSpriteImage = Image.createImage("/effect.png");
            effectSprite = new Sprite(effectSpriteImage, effectSpriteImage.getWidth() / 2, effectSpriteImage.getHeight() / 2);

            setLoadingProgress(20);

            Image keySpriteImage = Image.createImage("/key.png");
            keySprite = new Sprite(keySpriteImage, keySpriteImage.getWidth(), keySpriteImage.getHeight() / 3);

            setLoadingProgress(30);

            Image danceSpriteImage = Image.createImage("/dance.png");
            danceSprite = new Sprite(danceSpriteImage, danceSpriteImage.getWidth() / 3, danceSpriteImage.getHeight());

            Image bombSpriteImage = Image.createImage("/bomb.png");
            bombSprite = new Sprite(bombSpriteImage, bombSpriteImage.getWidth() / 2, bombSpriteImage.getHeight() / 2);

            setLoadingProgress(50);

            Image headSpriteImage = Image.createImage("/head.png");
            headSprite = new Sprite(headSpriteImage, headSpriteImage.getWidth() / 3, headSpriteImage.getHeight() / 3);

            setLoadingProgress(60);

            pushButtonImage = Image.createImage("/push_button.png");

            handImage = Image.createImage("/hand.png");

            barImage = Image.createImage("/bar.png");

            setLoadingProgress(70);

            resetGame();

            setLoadingProgress(100);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void update() {
        // playing the game(by timer and pressing key).
        if (getState() == STATE_PLAYING && playing) {
            // Runs before spawning, so the raised maxActive applies in the same update.
            checkSpeedUp();

            keyFrame++;

            if (activeCount < maxActive) {
                if (spawnDelay <= 0) {
                    // Positive for about half of all int values, so a spawn happens on about half
                    // of the eligible updates.
                    if (random.nextInt() > 0) {
                        boolean placed = false;
                        do {
                            placed = false;

                            // Math.abs turns a negative remainder into a valid index 0..8; the
                            // loop retries until it hits an empty slot.
                            int slot = Math.abs(random.nextInt() % slotStates.length);
                            if (slotStates[slot] == 0) {
                                slotStates[slot] = 1;
                                slotNotes[slot] = levelNoteSets[getLevel()][Math.abs(random.nextInt() % levelNoteSets[getLevel()].length)];
                                placed = true;
                                activeCount++;
                                // Setting the delay only on a successful placement starts the
                                // countdown from the newest spawn.
                                spawnDelay = delayFrames[getLevel()];
                            }

                            // set label to new one.
                            if (placed) {
                                // Numbered heads get a fresh random label, so the key to press
                                // differs from the slot's position; dancers and bombs keep the
                                // position-based label slot + 1.
                                if (slotNotes[slot] >= 9 && slotNotes[slot] != 18) {
                                    slotLabels[slot] = (byte) pickFreeLabel();
                                } else {
                                    slotLabels[slot] = (byte) (slot + 1);
                                }
                            }

                        } while (!placed);
                    }
                } else {
                    spawnDelay--;
                }
            }

            if (getLevel() >= 2) {
                // gauge only drains while playing is true, because this whole block is skipped
                // once the gauge is empty.
                gauge -= drainStep;

                if (gauge <= 0) {
                    gauge = 0;
                    playing = false;
                    // Stops the round clock while the player refills the gauge; handleKey resumes
                    // it.
                    pauseTimer();
                }
            }
        }
    }

    private void checkSpeedUp() {
        if (!speedUpTriggered) {
            // Fires once a round, when less than a third of the level time is left, e.g. below 13333 ms of
            // 40000 at level 0. It then doubles maxActive up to 7: level 1 goes from 3 to 6, and
            // level 4 from 6 to 7.
            if (getTimer().getRemaining() < (levelDurations[getLevel()] * 1000) / 3) {
                speedUpTriggered = true;
                waitFrames = 0;
                maxActive = (byte) Math.min(maxActive + maxActive, 7);
            }
        } else {
            waitFrames++;
        }
    }

    /**
     * Draws a random label 1-9 until it finds one that no slot holds. Cleared slots hold -1, so it
     * ends as long as one of the nine values is free.
     */
    private int pickFreeLabel() {
        boolean free = false;
        byte label = 0;
        do {
            free = true;
            label = (byte) (Math.abs(random.nextInt() % 9) + 1);
            for (int i = 0; i < slotLabels.length; i++) {
                if (label == slotLabels[i]) {
                    free = false;
                    break;
                }
            }
        } while (!free);
        return label;
    }

    /**
     * Puts every slot back to empty, refills the gauge, restarts the level timer and loads the
     * sounds. Called from loadResources and restart.
     */
    private void resetGame() {
        playing = true;
        // For example, level 0 allows 2 open slots at once and level 4 allows 6.
        maxActive = (byte) (getLevel() + 2);
        speedUpTriggered = false;
        mistakes = 0;
        activeCount = 0;
        spawnDelay = 0;
        keyFrame = 0;
        handFrame = 0;

        gauge = gaugeMax;

        for (int i = 0; i < slotFrames.length; i++) {
            slotFrames[i] = 0;
            slotStates[i] = 0;
            slotNotes[i] = 0;

            // From level 3 on, a label is given only when a head spawns; at lower levels labels
            // start as position numbers.
            if (getLevel() > 2) {
                slotLabels[i] = -1;
            } else {
                slotLabels[i] = (byte) (i + 1);
            }
        }

        setTimeLimit(levelDurations[getLevel()] * 1000);
        startTimer();

        // load sound
        for (int i = 0; i < soundFiles.length; i++) {
            loadSound(soundFiles[i]);
        }
    }

    // render
    protected final void render(final Graphics g) {
        // Paint order sets the layers: background, then slots, then bar, timer, key, score and
        // hand on top.
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // button
        drawCloseSprite(g);

        // slot
        openSprite.setFrame(0);
        // Each paint steps every slot's state machine once, so slot timings such as 45 frames are
        // counted in paints.
        for (int i = 0; i < 9; i++) {
            drawSlot(g, (byte) i);
        }

        // draw bar.
        if (getLevel() >= 2)
            drawBar(g);

        // timer
        getScreen().drawTimer(g);
        drawKey(g);

        // score
        drawScore(g, true);

        // limit
        drawLimit(g);

        // push button.
        drawHand(g);
    }

    /**
     * Draws the frame, then overlays the empty part from the top. For example, gauge 75 of 100
     * covers a quarter of the bar's height, using integer division.
     */
    private void drawBar(Graphics g) {
        // frame
        g.drawRegion(barImage, 0, 0, barImage.getWidth() / 2, barImage.getHeight(), 0, barPosition[0], barPosition[1], Graphics.TOP | Graphics.LEFT);

        // lack
        g.drawRegion(barImage, barImage.getWidth() / 2, 0, barImage.getWidth() / 2, barImage.getHeight() * (gaugeMax - gauge) / gaugeMax, 0, barPosition[0], barPosition[1], Graphics.TOP | Graphics.LEFT);
    }

    private void drawKey(Graphics g) {
        // keyFrame counts updates: three for each of the key sprite's three frames, wrapping at
        // 9.
        if ((keyFrame / 3) >= 3) {
            keyFrame = 0;
        }
        keySprite.setFrame(keyFrame / 3);

        keySprite.setPosition(keyPosition[0], keyPosition[1]);
        keySprite.paint(g);
    }

    private void drawCloseSprite(Graphics g) {
        closeSprite.setTransform(Sprite.TRANS_NONE);
        closeSprite.setFrame(0);

        closeSprite.setPosition(buttonPositions[0][0], buttonPositions[0][1]);
        closeSprite.paint(g);
    }

    private void drawNumber(Graphics g, int x, int y, int num) {
        drawText(g, String.valueOf(num), x, y);
    }

    /**
     * The hand moves down by one fourteenth of the push-button height per mistake after the first.
     * With a height of 140, mistakes 2 gives 10 px and mistakes 0 or 1 gives 0.
     */
    private void drawHand(Graphics g) {
        g.drawImage(pushButtonImage, pushButtonPosition[0], pushButtonPosition[1], Graphics.TOP | Graphics.LEFT);

        if (mistakes == 4) {
            // At four mistakes the hand switches between the 3-mistake and 4-mistake heights every
            // three paints, e.g. 30 and 40 px for a height of 140.
            if ((handFrame % 6) <= 2) { // 0, 1, 2
                g.drawImage(handImage, handPosition[0], handPosition[1] + (Math.max(mistakes - 1, 0) * pushButtonImage.getHeight()) / 14, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(handImage, handPosition[0], handPosition[1] + (Math.max(mistakes, 0) * pushButtonImage.getHeight()) / 14, Graphics.TOP | Graphics.LEFT);
            }

            handFrame++;
        } else {
            g.drawImage(handImage, handPosition[0], handPosition[1] + (Math.max(mistakes - 1, 0) * pushButtonImage.getHeight()) / 14, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws slot n and advances its state. State 1 resets the frame count, 2 plays the appear
     * effect, 3 shows the slot for 45 paints, 4 and 6 empty the slot, and 5 plays the hit effect
     * for 3 paints.
     */
    private void drawSlot(Graphics g, byte n) {
        // open.
        if (slotStates[n] > 0) {
            if (n < 3) {
                openSprite.setFrame(0);
            } else if (n < 6) {
                openSprite.setFrame(1);
            } else {
                openSprite.setFrame(2);
            }

            openSprite.setPosition(slotPositions[n][0], slotPositions[n][1]);
            openSprite.paint(g);
        }

        switch (slotStates[n]) {
            case 1: {
                // The opening is drawn in state 1, but no content is drawn until the next paint.
                slotFrames[n] = 0;
                slotStates[n]++;
                break;
            }
            case 2: {
                if (slotNotes[n] != 18) {
                    if (slotNotes[n] >= 9) {
                        danceSprite.setFrame(2);
                        danceSprite.setPosition(slotPositions[n][0] - spriteOffset[0], slotPositions[n][1] - spriteOffset[1]);
                        headSprite.setFrame(slotNotes[n] - 9);
                    } else {
                        danceSprite.setFrame(0);
                        danceSprite.setPosition(slotPositions[n][0] - spriteOffset[0], slotPositions[n][1] - spriteOffset[1]);
                        headSprite.setFrame(slotNotes[n]);
                    }
                    // The head is placed using the offset for the dance frame just chosen, so it
                    // follows the body's pose.
                    headSprite.setPosition(slotPositions[n][0] + headOffsets[danceSprite.getFrame()][0], slotPositions[n][1] - spriteOffset[1] - headOffsets[danceSprite.getFrame()][1]);
                    danceSprite.paint(g);
                    headSprite.paint(g);

                    if (slotNotes[n] >= 9 && slotNotes[n] != 18) {
                        drawNumber(g, slotPositions[n][0] - spriteOffset[0] + danceSprite.getWidth() - labelOffset[0], slotPositions[n][1] - spriteOffset[1] + labelOffset[1], slotLabels[n]);
                    }
                } else {
                    bombSprite.setFrame(0);
                    bombSprite.setPosition(slotPositions[n][0] - spriteOffset[0], slotPositions[n][1] - spriteOffset[1]);
                    bombSprite.paint(g);
                }

                effectSprite.setFrame(slotFrames[n] / 2);
                effectSprite.setPosition(slotPositions[n][0] - effectOffset[0], slotPositions[n][1] - effectOffset[1]);
                effectSprite.paint(g);

                slotFrames[n]++;

                if (slotFrames[n] >= 4) {
                    slotStates[n]++;
                    slotFrames[n] = 0;
                }

                break;
            }
            case 3: {
                if (slotNotes[n] != 18) {
                    if (slotNotes[n] >= 9) {
                        danceSprite.setFrame(2);
                        danceSprite.setPosition(slotPositions[n][0] - spriteOffset[0], slotPositions[n][1] - spriteOffset[1]);
                        headSprite.setFrame(slotNotes[n] - 9);
                    } else {
                        // Switches between frames 0 and 1 every three paints: counts 0-2 give
                        // frame 0 and 3-5 give frame 1.
                        danceSprite.setFrame((slotFrames[n] % 6) / 3);
                        danceSprite.setPosition(slotPositions[n][0] - spriteOffset[0], slotPositions[n][1] - spriteOffset[1]);
                        headSprite.setFrame(slotNotes[n]);
                    }
                    headSprite.setPosition(slotPositions[n][0] + headOffsets[danceSprite.getFrame()][0], slotPositions[n][1] - spriteOffset[1] - headOffsets[danceSprite.getFrame()][1]);
                    danceSprite.paint(g);
                    headSprite.paint(g);

                    if (slotNotes[n] >= 9 && slotNotes[n] != 18) {
                        drawNumber(g, slotPositions[n][0] - spriteOffset[0] + danceSprite.getWidth() - labelOffset[0], slotPositions[n][1] - spriteOffset[1] + labelOffset[1], slotLabels[n]);
                    }
                } else {
                    bombSprite.setFrame((slotFrames[n] % 6) / 3);
                    bombSprite.setPosition(slotPositions[n][0] - spriteOffset[0], slotPositions[n][1] - spriteOffset[1]);
                    bombSprite.paint(g);
                }

                slotFrames[n]++;

                // The counter is not reset here; state 4 clears it on the next paint.
                if (slotFrames[n] >= 45) {
                    slotStates[n]++;
                }

                break;
            }
            // Falls through to case 6, so an expired slot is emptied exactly like a slot whose hit
            // animation has finished.
            case 4: {
            }
            case 6: {
                slotLabels[n] = -1;
                slotStates[n] = 0;
                slotFrames[n] = 0;
                // Decremented once per emptied slot, which frees room for update to spawn another.
                activeCount--;

                break;
            }
            case 5: {
                if (slotNotes[n] != 18) {
                    if (slotNotes[n] >= 9) {
                        danceSprite.setFrame(2);
                        danceSprite.setPosition(slotPositions[n][0] - spriteOffset[0], slotPositions[n][1] - spriteOffset[1]);
                        headSprite.setFrame(slotNotes[n] - 9);
                    } else {
                        danceSprite.setFrame((slotFrames[n] % 6) / 3);
                        danceSprite.setPosition(slotPositions[n][0] - spriteOffset[0], slotPositions[n][1] - spriteOffset[1]);
                        headSprite.setFrame(slotNotes[n]);
                    }
                    headSprite.setPosition(slotPositions[n][0] + headOffsets[danceSprite.getFrame()][0], slotPositions[n][1] - spriteOffset[1] - headOffsets[danceSprite.getFrame()][1]);
                    danceSprite.paint(g);
                    headSprite.paint(g);

                    pressEffectSprite.setFrame(slotFrames[n]);
                    pressEffectSprite.setPosition(slotPositions[n][0] - pressOffset[0], slotPositions[n][1] - pressOffset[1]);
                    pressEffectSprite.paint(g);
                } else {
                    // The + 2 moves to the bomb's second row of frames (2 and 3) after it has been
                    // pressed.
                    bombSprite.setFrame((slotFrames[n] % 6) / 3 + 2);
                    bombSprite.setPosition(slotPositions[n][0] - spriteOffset[0], slotPositions[n][1] - spriteOffset[1]);
                    bombSprite.paint(g);
                }

                slotFrames[n]++;

                if (slotFrames[n] >= 3) {
                    slotStates[n] = 6;
                }

                break;
            }
        }
    }

    /**
     * Drops the references to images, sprites and layout arrays and unloads the sounds. The object
     * must not be rendered or updated after this.
     */
    public final void release() {
        super.release();

        for (int i = 0; i < buttonPositions.length; i++) {
            buttonPositions[i] = null;
        }

        buttonPositions = null;

        for (int i = 0; i < slotPositions.length; i++) {
            slotPositions[i] = null;
        }

        slotPositions = null;

        labelOffset = null;

        spriteOffset = null;

        effectOffset = null;

        pressOffset = null;

        keyPosition = null;

        barPosition = null;

        headOffsets = null;

        pushButtonImage = null;

        handImage = null;

        backgroundImage = null;

        closeSprite = null;

        openSprite = null;

        effectSprite = null;

        bombSprite = null;

        danceSprite = null;

        keySprite = null;

        slotFrames = null;

        slotStates = null;

        slotNotes = null;

        random = null;

        barImage = null;

        unloadSounds();
        System.gc();
    }

    public final void onPause() {
        super.onPause();
    }

    public final void onResume() {
        super.onResume();
    }

    // control. Event handling
    protected final void handleKey(int key, long deltaTime) {
        super.handleKey(key, deltaTime);

        // Stays 0 for keys that map to no slot, so such keys can never hit and count as mistakes
        // below.
        int slot = 0;

        if (getState() == STATE_PLAYING) {
            // the game action codes select slots 2, 4, 5, 6 and 8
            switch (key) {
                case -5: {
                    slot = 5;
                    break;
                }
                case -4: {
                    slot = 6;
                    break;
                }
                case -3: {
                    slot = 4;
                    break;
                }
                case -2: {
                    slot = 8;
                    break;
                }
                case -1: {
                    slot = 2;
                    break;
                }
                case Canvas.KEY_NUM1: {
                    slot = 1;
                    break;
                }
                case Canvas.KEY_NUM3: {
                    slot = 3;
                    break;
                }
                case Canvas.KEY_NUM7: {
                    slot = 7;
                    break;
                }
                case Canvas.KEY_NUM9: {
                    slot = 9;
                    break;
                }
                case Canvas.KEY_STAR: {
                    // Star and pound must alternate, because starNext flips on each accepted press
                    // and repeated presses of one key do nothing. Each press adds gaugeStep, so
                    // refilling from 0 to 100 takes 25 presses.
                    if (starNext && !playing) {
                        stopSound();
                        playSound(soundFiles[0]);
                        // gauge is a byte; 100 plus 4 gives 104, still in range, and it is
                        // clamped back to gaugeMax below.
                        gauge += gaugeStep;

                        // Steps the key frame backwards 2, 1, 0, 2. keyFrame is set to frame * 3
                        // so drawKey keeps showing the same frame.
                        keySprite.setFrame(((keySprite.getFrame() - 1) < 0) ? 2 : keySprite.getFrame() - 1);
                        keyFrame = keySprite.getFrame() * 3;

                        if (gauge >= gaugeMax) {
                            gauge = gaugeMax;
                            playing = true;
                            resumeTimer();
                            spawnDelay = delayFrames[getLevel()];
                        }

                        starNext = false;
                    }
                    break;
                }
                case Canvas.KEY_POUND: {
                    // Mirrors the star case, but does not play the click sound.
                    if (!starNext && !playing) {
                        gauge += gaugeStep;
                        keySprite.setFrame(((keySprite.getFrame() - 1) < 0) ? 2 : keySprite.getFrame() - 1);
                        keyFrame = keySprite.getFrame() * 3;

                        if (gauge >= gaugeMax) {
                            gauge = gaugeMax;
                            playing = true;
                            resumeTimer();
                            spawnDelay = delayFrames[getLevel()];
                        }

                        starNext = true;
                    }
                    break;
                }
            }

            // Star, pound and 0 never count as mistakes; every other key either hits a slot or
            // adds a mistake.
            if (key != Canvas.KEY_POUND && key != Canvas.KEY_STAR && key != Canvas.KEY_NUM0) {
                // From level 3 on, a slot is matched by the number shown on it rather than by its
                // position, so every slot is searched for that label.
                if (getLevel() > 2) {
                    boolean hit = false;

                    for (int i = 0; i < slotLabels.length; i++) {
                        if (slotLabels[i] == slot && slotStates[i] > 0 && slotStates[i] < 4) { // 1~3
                            hitSlot((byte) i);

                            // State 5 plays the hit animation; the label is cleared at once so the
                            // same number can't hit twice.
                            slotStates[i] = 5;
                            slotLabels[i] = -1;
                            slotFrames[i] = 0;
                            hit = true;

                            break;
                        }
                    }

                    // Counts at most up to 5 here; reaching 5 ends the round in checkResult.
                    if (!hit && mistakes < 5) {
                        mistakes++;

                        stopSound();
                        playSound(soundFiles[1]);
                        delay(pauseDuration);
                    }

                    return;
                }

                // At levels 0-2 the key number is the slot position plus one, and the label must
                // still match it.
                if (slot > 0 && slotStates[slot - 1] > 0 && slotStates[slot - 1] < 4 && slotLabels[slot - 1] == slot) {
                    slotStates[slot - 1] = 5;
                    slotFrames[slot - 1] = 0;

                    hitSlot((byte) (slot - 1));

                    return;
                } else if (mistakes <= 5) {
                    stopSound();
                    playSound(soundFiles[1]);
                    delay(pauseDuration);

                    mistakes++;

                    return;
                }
            }
        }
    }

    /**
     * A figure gives 10 points and the hit sound. A bomb plays the mistake sound, pauses and adds
     * a mistake, so pressing it counts the same as a wrong key.
     */
    private void hitSlot(byte n) {
        // note 18 is a bomb
        if (slotNotes[n] != 18) {
            addScore(10);
            stopSound();
            playSound(soundFiles[2]);
        } else {
            stopSound();
            playSound(soundFiles[1]);
            delay(pauseDuration);

            mistakes++;
        }
    }

    /**
     * Returns -1 for a loss, 1 for a win and 0 while the round goes on. Mistakes are checked
     * first, so five mistakes lose even when time has also run out.
     */
    protected final int checkResult() {
        // too many mistakes.
        if (mistakes >= 5) {
            pauseTimer();

            getTimer().stop();

            return -1;
        }

        if (getTimer().getRemaining() <= 0) {
            // Only the points gained in this round count, e.g. at level 2 the score must rise 300
            // above baseScore.
            if (getScore() - baseScore >= levelScores[getLevel()]) {
                return 1;
            } else {
                return -1;
            }
        }

        return 0;
    }

    protected final void saveState() {
        // save data.
        final RecordStore bs = getScreen().getApp().getRecordStore();

        try {
            bs.open("-musicBox");

            int level = getLevel();
            // Clamped to 4 because levelScores and the keyed texts only have entries for levels
            // 0-4.
            if (level == 5) {
                level = 4;
            }

            // Reads texts by key from the record store, then puts the target score in place of
            // "xxx" in K[level] and the total score in place of "xxx" in W[1] and W[2]. In W[0],
            // "xxx" becomes the points gained this round and "yyy" the total score.
            setResultTexts(bs.getString(new StringBuffer().append("P[").append(level).append("]").toString()), GameScreen.replace(
                    bs.getString(new StringBuffer().append("K[").append(level).append("]").toString()), "xxx",
                    String.valueOf(levelScores[level])), GameScreen.replace(bs.getString("W[1]"), "xxx", String.valueOf(getScore())),
                    GameScreen.replace(bs.getString("W[2]"), "xxx", String.valueOf(getScore())), GameScreen.replace(GameScreen.replace(bs
                            .getString("W[0]"), "xxx", String.valueOf(getScore() - baseScore)), "yyy", String.valueOf(getScore())),
                    bs.getString(new StringBuffer().append("R[").append(level).append("]").toString()));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the store is released even when reading fails.
            bs.close();
        }

        System.gc();
    }

    /**
     * Starts a new round at the same level by running the full reset, which also restarts the
     * timer.
     */
    protected final void restart() {
        resetGame();
    }
}
