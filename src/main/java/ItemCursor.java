import javax.microedition.lcdui.Graphics;

public final class ItemCursor {
    int itemIndex;
    ItemList list;
    int position;
    int lastPosition;
    boolean atEnd;
    boolean atLast;
    int[] itemSpans;
    boolean locked;
    public int limit;
    private int repeatCount;
    private boolean reverse;
    public int spare;

    public ItemCursor(ItemList list, int i, int i2) {
        reset(list, i, i2, false);
    }

    public final void reset(ItemList itemList, int i, int i2) {
        reset(itemList, i, i2, false);
    }

    public final void reset(ItemList itemList, int i, int i2, boolean z) {
        this.list = itemList;
        this.limit = i2;
        this.repeatCount = 0;
        this.itemIndex = i;
        this.reverse = z;
        this.locked = false;
        if (z) {
            this.position = this.list.subCount(this.itemIndex) - 1;
        } else {
            this.position = 0;
        }
        // A limit of -2 means hold on the last position when the end is reached.
        if (this.limit == -2) {
            this.limit = this.list.subCount(this.itemIndex) - 1;
        }
        this.atLast = false;
        this.atEnd = false;
        this.lastPosition = this.position;
    }

    public final int advance() {
        int i = this.position;
        // Position and repeat count are restored after the move, so this peeks at the next result
        // without changing them; lastPosition and the end flags still change.
        int i2 = this.repeatCount;
        int result = move(null, 0, 0);
        this.position = i;
        this.repeatCount = i2;
        return result;
    }

    public final int step(int i, int i2) {
        return move(Engine.graphics, i, i2);
    }

    public final int move(Graphics graphics, int x, int y) {
        int roundCount = 0;
        int subCount = 1;
        if (!this.locked) {
            if (this.reverse) {
                subCount = -1;
            }
            // Non-zero entries in itemSpans take the place of the list's values.
            while (true) {
                boolean z = this.itemSpans != null && this.position >= 0 && this.position < this.itemSpans.length;
                // Without per-position overrides the loop stops at once and the list supplies the
                // repeat count.
                if (!z) {
                    break;
                }
                roundCount = this.itemSpans[this.position];
                if (roundCount != 0) {
                    break;
                }
                this.position += subCount;
                this.repeatCount = 0;
            }
            if (roundCount == 0) {
                roundCount = this.list.valueAt(this.itemIndex, this.position);
            }
        }
        if (graphics != null) {
            this.list.drawFrame(graphics, this.itemIndex, this.locked ? this.lastPosition : this.position, x, y);
        }
        if (this.locked) {
            return this.position;
        }
        // lastPosition keeps the position just drawn, so a locked cursor keeps showing it while
        // position stays put.
        this.lastPosition = this.position;
        this.repeatCount++;
        // A position is shown roundCount times before moving on; positions whose override is zero
        // are skipped entirely.
        if (this.repeatCount >= roundCount) {
            do {
                this.position += subCount;
                this.repeatCount = 0;
            } while (this.itemSpans != null && this.position >= 0 && this.position < this.itemSpans.length && this.itemSpans[this.position] == 0);
        }
        int count = this.list.subCount(this.itemIndex);
        // Past the end in the current direction: a negative limit stops the cursor, otherwise it
        // wraps to limit.
        if (!this.reverse && this.position >= count || this.reverse && this.position < 0) {
            this.repeatCount = 0;
            if (this.limit < 0) {
                // Pulls position back one step so it stays a valid index after running off the end.
                this.position -= subCount;
                this.atEnd = true;
                return -1;
            }
            this.position = this.limit;
            // atLast is set only when wrapping lands on the final position, so the cursor keeps
            // replaying it.
            if (this.limit == count - 1) {
                this.atLast = true;
            }
        }
        return this.position;
    }

    public final void seek(int i, boolean z) {
        this.repeatCount = 0;
        this.atLast = false;
        this.atEnd = false;
        if (z) {
            this.position = 0;
            if (this.reverse) {
                this.position = this.list.subCount(this.itemIndex) - 1;
            }
            // With z set, i counts individual move calls rather than positions, so repeats are
            // included.
            for (int i2 = 0; i2 < i; i2++) {
                move(null, 0, 0);
            }
        } else if (i == -1) {
            this.position = this.list.subCount(this.itemIndex) - 1;
        } else {
            this.position = i;
        }
        this.lastPosition = this.position;
    }

    /**
     * Returns the sum of repeat counts up to and including index i; -1 sums all positions; an i at
     * or past the count gives -1.
     */
    public final int spanBefore(int i) {
        int subCount = this.list.subCount(this.itemIndex);
        if (i >= subCount) {
            return -1;
        }
        int i2 = i + 1;
        if (i == -1) {
            i2 = subCount;
        }
        subCount = 0;
        for (int i3 = 0; i3 < i2; i3++) {
            if (this.itemSpans != null && i3 < this.itemSpans.length) {
                subCount += this.itemSpans[i3];
            } else {
                subCount += this.list.valueAt(this.itemIndex, i3);
            }
        }
        return subCount;
    }
}
