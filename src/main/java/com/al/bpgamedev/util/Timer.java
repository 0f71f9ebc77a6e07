/*
 * Tracks time left as a fixed end time while running and as a stored amount while held; start
 * refills from the limit, and pause and resume move between the two forms.
 */
package com.al.bpgamedev.util;

/**
 * Counts down from a limit in real time. While paused or stopped the time left stays.
 */
public final class Timer {

    private long limit;

    private long remaining;

    private long endTime;

    private boolean running;

    public final void setLimit(long limit) {
        this.limit = limit;
        this.remaining = limit;
        this.running = false;
    }

    public final long getLimit() {
        return limit;
    }

    public final void start() {
        remaining = limit;
        running = false;
        resume();
    }

    public final void pause() {
        // The time left is captured before running clears, since getRemaining reads the end time
        // only while running.
        remaining = getRemaining();
        running = false;
    }

    public final void resume() {
        if (!running) {
            endTime = System.currentTimeMillis() + remaining;
            running = true;
        }
    }

    public final void stop() {
        pause();
    }

    public final boolean isRunning() {
        return running;
    }

    public final long getRemaining() {
        if (running) {
            // Past the end time this is 0, never negative.
            return Math.max(endTime - System.currentTimeMillis(), 0);
        }
        return remaining;
    }
}
