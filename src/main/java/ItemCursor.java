import javax.microedition.lcdui.Graphics;

public final class ItemCursor {
    int animation;
    ItemList sheet;
    int position;
    int shownPosition;
    boolean atEnd;
    boolean atLast;
    int[] durations;
    boolean paused;
    public int loopTo;
    private int repeatCount;
    private boolean reverse;
    public int idleWait;

    public ItemCursor(ItemList list, int anim, int loop) {
        reset(list, anim, loop, false);
    }

    public final void reset(ItemList itemList, int anim, int loop) {
        reset(itemList, anim, loop, false);
    }

    public final void reset(ItemList itemList, int anim, int loop, boolean backwards) {
        this.sheet = itemList;
        this.loopTo = loop;
        this.repeatCount = 0;
        this.animation = anim;
        this.reverse = backwards;
        this.paused = false;
        if (backwards) {
            this.position = this.sheet.positionCount(this.animation) - 1;
        } else {
            this.position = 0;
        }
        // A loopTo of -2 means hold on the last position when the end is reached.
        if (this.loopTo == -2) {
            this.loopTo = this.sheet.positionCount(this.animation) - 1;
        }
        this.atLast = false;
        this.atEnd = false;
        this.shownPosition = this.position;
    }

    public final int peek() {
        int savedPosition = this.position;
        // Position and repeat count are restored after the move, so this peeks at the next result
        // without changing them; shownPosition and the end flags still change.
        int savedRepeats = this.repeatCount;
        int result = move(null, 0, 0);
        this.position = savedPosition;
        this.repeatCount = savedRepeats;
        return result;
    }

    public final int step(int x, int y) {
        return move(Engine.graphics, x, y);
    }

    public final int move(Graphics graphics, int x, int y) {
        int duration = 0;
        int dir = 1;
        if (!this.paused) {
            if (this.reverse) {
                dir = -1;
            }
            // Non-zero entries in durations take the place of the sheet's values.
            while (true) {
                boolean hasOverride = this.durations != null && this.position >= 0 && this.position < this.durations.length;
                // Without per-position overrides the loop stops at once and the sheet supplies the
                // repeat count.
                if (!hasOverride) {
                    break;
                }
                duration = this.durations[this.position];
                if (duration != 0) {
                    break;
                }
                this.position += dir;
                this.repeatCount = 0;
            }
            if (duration == 0) {
                duration = this.sheet.durationAt(this.animation, this.position);
            }
        }
        if (graphics != null) {
            this.sheet.drawFrame(graphics, this.animation, this.paused ? this.shownPosition : this.position, x, y);
        }
        if (this.paused) {
            return this.position;
        }
        // shownPosition keeps the position just drawn, so a paused cursor keeps showing it while
        // position stays put.
        this.shownPosition = this.position;
        this.repeatCount++;
        // A position is shown duration times before moving on; positions whose override is zero
        // are skipped entirely.
        if (this.repeatCount >= duration) {
            do {
                this.position += dir;
                this.repeatCount = 0;
            } while (this.durations != null && this.position >= 0 && this.position < this.durations.length && this.durations[this.position] == 0);
        }
        int count = this.sheet.positionCount(this.animation);
        // Past the end in the current direction: a negative loopTo stops the cursor, otherwise it
        // wraps to loopTo.
        if (!this.reverse && this.position >= count || this.reverse && this.position < 0) {
            this.repeatCount = 0;
            if (this.loopTo < 0) {
                // Pulls position back one step so it stays a valid index after running off the end.
                this.position -= dir;
                this.atEnd = true;
                return -1;
            }
            this.position = this.loopTo;
            // atLast is set only when wrapping lands on the final position, so the cursor keeps
            // replaying it.
            if (this.loopTo == count - 1) {
                this.atLast = true;
            }
        }
        return this.position;
    }

    public final void seek(int i, boolean inTicks) {
        this.repeatCount = 0;
        this.atLast = false;
        this.atEnd = false;
        if (inTicks) {
            this.position = 0;
            if (this.reverse) {
                this.position = this.sheet.positionCount(this.animation) - 1;
            }
            // With inTicks set, i counts individual move calls rather than positions, so repeats are
            // included.
            for (int tick = 0; tick < i; tick++) {
                move(null, 0, 0);
            }
        } else if (i == -1) {
            this.position = this.sheet.positionCount(this.animation) - 1;
        } else {
            this.position = i;
        }
        this.shownPosition = this.position;
    }

    /**
     * Returns the sum of repeat counts up to and including index i; -1 sums all positions; an i at
     * or past the count gives -1.
     */
    public final int ticksThrough(int i) {
        int count = this.sheet.positionCount(this.animation);
        if (i >= count) {
            return -1;
        }
        int end = i + 1;
        if (i == -1) {
            end = count;
        }
        count = 0;
        for (int p = 0; p < end; p++) {
            if (this.durations != null && p < this.durations.length) {
                count += this.durations[p];
            } else {
                count += this.sheet.durationAt(this.animation, p);
            }
        }
        return count;
    }
}
