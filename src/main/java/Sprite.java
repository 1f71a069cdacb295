public class Sprite
{
    private int[] hitPoint = new int[3];
    public boolean contacted;
    public int posX, posY, posZ;
    public int prevX, prevY, prevZ;
    public int velX, velY, velZ;
    public int accX, accY, accZ;
    protected int steerForce, steer;
    private int hitX, hitY, hitZ;
    int timeScale;
    protected int[][] history = new int[3][3];
    protected int dampY = 0;
    protected int dampZ = 0;
    protected int dampX = 0;
    int bounce;
    RaceGame game;
    public int hitCount;
    int sizeX, sizeY, sideMaskTemp;
    public int kind = -1;
    private boolean hasTarget;
    private int sidePointA, sidePointB, groundY, wallLeft;
    private int sideFlags = -1;
    private boolean keepTarget;
    public final int[] screenPos = new int[2];
    ItemCursor trackCursor;
    Sprite[] slots;
    private int[] trail;
    public int trailIndex = -1;
    protected static final int[][] ANGLE_TABLE;

    public int stepCount;
    public ItemCursor cursor;
    public int lockedX, lockedZ;
    public int flashMode;
    public int tier;
    protected int tailX, tailZ, tailStep;
    public int frames;
    public int[][] reachPoints;
    int[] rangeBuf;
    int[] tmpVec;
    int[] tmpVec2;
    int[] tmpVec3;
    int[][][] projections;
    public int extra;
    public boolean finished;

    public Sprite(final RaceGame game, final int n) {
        this(game, null, n);
    }

    public Sprite(final RaceGame game, final int n, final int n2, final int n3, final int n4) {
        this(game, n, n2, n3, null, n4);
    }

    public Sprite(final RaceGame game, final Sprite[] array, final int n) {
        this(game, 0, 0, 0, array, n);
    }

    public Sprite(final RaceGame game, final int sizeX, final int sizeY, final int sideMaskTemp, final Sprite[] array, final int kind) {
        this.game = game;
        this.setSteer(0);
        this.setTimeScale(100);
        this.setMask(sizeX, sizeY, sideMaskTemp);
        this.kind = kind;
        this.slots = new Sprite[18];
        for (int i = 0; array != null && i < array.length && i < this.slots.length; ++i) {
            this.slots[i] = array[i];
        }
        Engine.randomInt(0, 16777215);
        if (kind == 6 || kind == 10) {
            this.initCursor();
            this.initScratch();
        }
    }

    public final void reset() {
        this.setVectors(null, null, null);
        this.setMask(0, 0, 2);
        this.clearSlots();
        this.trackCursor = null;
        this.hitCount = 0;
        this.bounce = 0;
        this.setTimeScale(100);
        this.setTarget(0, 0, 0, 0, 0, false);
        this.hasTarget = false;
        this.finished = false;
        if (this.kind != 6 && this.kind != 10) {
            this.kind = -1;
        }
        else {
            this.kind = 6;
            this.stepCount = 0;
            this.resetLimits();
            this.frames = 0;
        }
    }

    public final void setVectors(final int[] array, final int[] array2, final int[] array3) {
        if (array == null) {
            this.setPosX(0);
            this.setPosY(0);
            this.setPosZ(0);
        }
        else {
            this.setPosX(array[0]);
            this.setPosY(array[1]);
            this.setPosZ(array[2]);
        }
        if (array2 == null) {
            this.velX = 0;
            this.velY = 0;
            this.velZ = 0;
        }
        else {
            this.velX = array2[0];
            this.velY = array2[1];
            this.velZ = array2[2];
        }
        if (array3 == null) {
            this.accX = 0;
            this.accY = 0;
            this.accZ = 0;
            return;
        }
        this.accX = array3[0];
        this.accY = array3[1];
        this.accZ = array3[2];
    }

    public final void setPosX(final int posX) {
        this.posX = posX;
        this.prevX = posX;
        this.projectSelf();
    }

    public final void setPosY(final int posY) {
        this.posY = posY;
        this.prevY = posY;
        this.projectSelf();
    }

    public final void setPosZ(final int posZ) {
        this.posZ = posZ;
        this.prevZ = posZ;
        this.projectSelf();
    }

    public final void setSteer(final int steer) {
        if (steer < -63) {
            this.steer = -63;
        }
        else if (steer > 63) {
            this.steer = 63;
        }
        else {
            this.steer = steer;
        }
        if (this.steer <= 0) {
            // Negative steer scales to at most 15000 and positive steer to at most 8000, so the
            // force is asymmetric, e.g. steer -63 gives -15000 and 63 gives 8000.
            this.steerForce = 15000 * this.steer / 63;
        }
        else {
            this.steerForce = 8000 * this.steer / 63;
        }
        if (this.kind == 6 || this.kind == 10) {
            // The percentage uses the unclamped argument for its sign, so it can pick the wrong
            // divisor only when the sign of steer was at its clamp, which leaves it unchanged.
            final int n = (steer <= 0) ? (100 * Math.abs(this.steerForce) / 15000) : (100 * Math.abs(this.steerForce) / 8000);
            switch (this.tier) {
                case 0:
                case 4:
                case 5: {
                    this.dampX = 0;
                    this.dampY = 0;
                    this.dampZ = 0;
                    break;
                }
                case 1: {
                    // This tier scales by zero, so its damping is always zero.
                    this.dampX = 0 * n / 100;
                    this.dampY = 0 * n / 100;
                    this.dampZ = 0 * n / 100;
                    return;
                }
                case 2: {
                    this.dampX = 20 * n / 100;
                    this.dampY = 20 * n / 100;
                    this.dampZ = 20 * n / 100;
                    return;
                }
                case 3: {
                    this.dampX = 20;
                    this.dampY = 15;
                    this.dampZ = 20;
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }

    public final int aimAt(final int n, final int n2) {
        final int timeToReach = this.timeToReach(n);
        if (n2 != 0) {
            // A result of exactly 100 is nudged to 99 so an aimed sprite never gets the default
            // time scale.
            int timeScale = timeToReach / n2;
            if (timeScale == 100) {
                timeScale = 99;
            }
            this.setTimeScale(timeScale);
        }
        else {
            this.setTimeScale(100);
            // Flight time to Z n in 1/64 ticks; velZ of zero divides by zero here.
            final int n3 = (n - this.posZ << 6) / this.velZ;
            final int n4 = this.accY + this.steerForce - 10000;
            this.setPosX(this.posX + (this.velX * n3 >> 6));
            // Y adds half the vertical acceleration times time squared; the shift of 13 undoes the
            // two 1/64 time scales plus the halving.
            this.setPosY(this.posY + (this.velY * n3 >> 6) + (n4 * n3 * n3 >> 13));
        }
        return 0;
    }

    protected final int timeToReach(final int n) {
        if (this.velZ == 0) {
            return 0;
        }
        if (this.kind != 6 && this.kind != 10) {
            return (n - this.posZ) * 100 * 12 / this.velZ;
        }
        this.projections[0][0][0] = this.posX;
        this.projections[0][0][1] = this.posY;
        this.projections[0][0][2] = this.posZ;
        this.projections[0][1][0] = this.velX;
        this.projections[0][1][1] = this.velY;
        this.projections[0][1][2] = this.velZ;
        this.fillProjections(this.projections, 2);
        // A sign flip in bit 23 means the first bounce lands on the far side of n, so a single
        // straight segment from the current position is used instead of the two-leg sum.
        if ((this.projections[1][0][2] - n & 0x800000) == (this.velZ & 0x800000) || (n - this.projections[2][0][2] & 0x800000) == (this.velZ & 0x800000)) {
            return (n - this.posZ) * 100 * 12 / this.velZ;
        }
        // Two-leg time: the leg from the first bounce to n at the damped bounce velocity, plus the
        // leg from the start to the bounce at the initial velocity, both in hundredths of a tick
        // scaled by 12.
        final int n2 = (n - this.projections[1][0][2]) * 100 * 12 / this.projections[1][1][2] + (this.projections[1][0][2] - this.posZ) * 100 * 12 / this.projections[0][1][2];
        // The constant 52 is subtracted from every two-leg result, so this branch is never
        // directly comparable with the straight-line branch above.
        return n2 - 52;
    }

    public final int roundedTimeTo(final int n) {
        final int timeToReach = this.timeToReach(n);
        // Rounds hundredths to the nearest whole tick, e.g. 249 gives 2 and 250 gives 3.
        return (timeToReach + 50) / 100;
    }

    public final void setTimeScale(final int n) {
        if (n < 0) {
            this.timeScale = 1;
            return;
        }
        this.timeScale = n;
    }

    public final void setTarget(final int n, final int n2, final int n3, final int n4, final int n5, final boolean keepTarget) {
        this.hasTarget = true;
        this.sidePointA = n;
        this.sidePointB = n2;
        this.groundY = n3;
        this.wallLeft = n4;
        this.sideFlags = n5;
        this.keepTarget = keepTarget;
        this.setPosX(n);
        this.setPosY(0);
        this.setPosZ(n2);
        if (n5 != 0) {
            // Velocity covers the path from the start to the end point in n5 steps; integer
            // division drops any remainder, and zero steps leaves the sprite still.
            this.velX = (n3 - n) / n5;
            this.velZ = (n4 - n2) / n5;
        }
        else {
            this.velX = 0;
            this.velZ = 0;
        }
        this.velY = 0;
    }

    public final void clearSlots() {
        for (int i = 0; i < 18; ++i) {
            this.slots[i] = null;
        }
    }

    public final void setMask(final int sizeX, final int sizeY, final int sideMaskTemp) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sideMaskTemp = sideMaskTemp;
    }

    public void update() {
        // With the default time scale of 100 this is 48; a scale of 0 would divide by zero, and
        // setTimeScale only guards negative values.
        final int n = 4800 / this.timeScale;
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.prevZ = this.posZ;
        final int sideFlags = this.sideFlags();
        for (int i = 0; i < 4; ++i) {
            // An axis that is pinned against a bound, as reported by sideFlags, is not integrated,
            // so the sprite rests on the bound instead of creeping through it.
            if ((sideFlags & 0xC) == 0x0) {
                // Each of the four substeps adds one n-th of the acceleration and velocity; adding
                // n/2 first rounds the division to nearest, e.g. n 48 and acc 100 give (24+100)/48
                // = 2.
                this.velX += ((n >>> 1) + this.accX) / n;
                this.posX += ((n >>> 1) + this.velX) / n;
                // history has three rows, so only the first three of the four substeps are
                // recorded and drawHistory reads those rows back.
                if (i < this.history.length) {
                    this.history[i][0] = this.posX;
                }
            }
            if ((sideFlags & 0x3) == 0x0) {
                // Vertical acceleration is accY plus the steer force minus a constant gravity of
                // 10000; the same term recurs in every prediction below and must stay in step.
                this.velY += ((n >>> 1) + (this.accY + this.steerForce - 10000)) / n;
                this.posY += ((n >>> 1) + this.velY) / n;
                if (i < this.history.length) {
                    this.history[i][1] = this.posY;
                }
            }
            if ((sideFlags & 0x30) == 0x0) {
                this.velZ += ((n >>> 1) + this.accZ) / n;
                this.posZ += ((n >>> 1) + this.velZ) / n;
                if (i < this.history.length) {
                    this.history[i][2] = this.posZ;
                }
            }
        }
        int n2 = 0;
        int bounce = -1;
        int n3 = 0;
        for (int j = 0; j < 18; ++j) {
            final Sprite sprite;
            if ((sprite = this.slots[j]) != null) {
                final int posX = sprite.posX;
                final int posY = sprite.posY;
                final int posZ = sprite.posZ;
                final int n4 = sprite.sideMaskTemp;
                final int sizeX = sprite.sizeX;
                final int sizeY = sprite.sizeY;
                // The test is made both ways, so a hit is found whichever of the two sprites owns
                // the plane mask.
                if (this.intersects(this.hitPoint, n4, posX, posY, posZ, sizeX, sizeY) || sprite.intersects(this.hitPoint, this.sideMaskTemp, this.posX, this.posY, this.posZ, this.sizeX, this.sizeY)) {
                    // Checks run Z, then Y, then X, so for a mask with several axes the X plane
                    // position wins as the bounce plane.
                    if ((sprite.sideMaskTemp & 0x30) != 0x0) {
                        n2 = posZ;
                    }
                    if ((sprite.sideMaskTemp & 0x3) != 0x0) {
                        n2 = posY;
                    }
                    if ((sprite.sideMaskTemp & 0xC) != 0x0) {
                        n2 = posX;
                    }
                    bounce = n4;
                    n3 = sprite.bounce;
                    this.notifyHit(sprite, this.hitPoint);
                    sprite.notifyHit(this, this.hitPoint);
                }
            }
        }
        // contacted is false only until the first update finishes, so overlaps on the very first
        // frame never cause a bounce.
        if (bounce >= 0 && this.contacted) {
            this.bounceOff(bounce, n2, n3);
        }
        this.contacted = true;
        // Bounds are checked after sprite contacts so a contact bounce that pushes the sprite past
        // a wall is still reflected.
        final int boundaryFlags = this.boundaryFlags();
        if (boundaryFlags != 0) {
            this.applyBounds(boundaryFlags);
            this.onBounce(boundaryFlags, this.hitX, this.hitY, this.hitZ);
        }
        if (this.velX != 0 || this.velY != 0 || this.velZ != 0) {
            this.limitMotion();
        }
        this.projectSelf();
        if (this.kind == 6 || this.kind == 10) {
            ++this.frames;
            this.recordTrail();
        }
    }

    final void projectSelf() {
        RaceGame.toScreenOffset(this.screenPos, this.posX, this.posY, this.posZ);
    }

    public final boolean intersects(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (n == 0) {
            return false;
        }
        final int prevX = this.prevX;
        final int prevY = this.prevY;
        final int prevZ = this.prevZ;
        final int posX = this.posX;
        final int posY = this.posY;
        final int posZ = this.posZ;
        if ((n & 0x30) != 0x0) {
            // Bit 23 of (prev - plane) and (pos - plane) differs when the step crosses the plane,
            // for offsets within roughly plus or minus 8 million; the guards exclude a zero-length
            // step and a start exactly on the plane, so the divide below is never by zero.
            if ((prevZ - n4 & 0x800000) != (posZ - n4 & 0x800000) && posZ != prevZ && prevZ != n4) {
                // The crossing point is found by linear interpolation along the step, e.g. prev Z
                // 0, pos Z 100 and plane 40 give 40 percent of the X and Y movement.
                final int n7 = prevX + (posX - prevX) * (n4 - prevZ) / (posZ - prevZ);
                final int n8 = prevY + (posY - prevY) * (n4 - prevZ) / (posZ - prevZ);
                if (array != null) {
                    array[0] = n7;
                    array[1] = n8;
                    array[2] = n4;
                }
                // Half of each size is the tolerance, so a 200-wide target accepts points up to
                // 100 from its centre.
                return Math.abs(n7 - n2) <= n6 >>> 1 && Math.abs(n8 - n3) <= n5 >>> 1;
            }
            // A sprite that rests in the plane for the whole step still counts as touching when it
            // lies inside the rectangle.
            if (prevZ == n4 && posZ == n4) {
                return Math.abs(posX - n2) <= n6 >>> 1 && Math.abs(posY - n3) <= n5 >>> 1;
            }
        }
        if ((n & 0x3) != 0x0) {
            if ((prevY - n3 & 0x800000) != (posY - n3 & 0x800000) && posY != prevY && prevY != n3) {
                final int n9 = prevX + (posX - prevX) * (n3 - prevY) / (posY - prevY);
                final int n10 = prevZ + (posZ - prevZ) * (n3 - prevY) / (posY - prevY);
                if (array != null) {
                    array[0] = n9;
                    array[1] = n3;
                    array[2] = n10;
                }
                return Math.abs(n9 - n2) <= n6 >>> 1 && Math.abs(n10 - n4) <= n5 >>> 1;
            }
            if (prevY == n3 && posY == n3) {
                return Math.abs(posX - n2) <= n6 >>> 1 && Math.abs(posZ - n4) <= n5 >>> 1;
            }
        }
        if ((n & 0xC) != 0x0) {
            if ((prevX - n2 & 0x800000) != (posX - n2 & 0x800000) && posX != prevX && prevX != n2) {
                final int n11 = prevZ + (posZ - prevZ) * (n2 - prevX) / (posX - prevX);
                final int n12 = prevY + (posY - prevY) * (n2 - prevX) / (posX - prevX);
                if (array != null) {
                    array[0] = n2;
                    array[1] = n12;
                    array[2] = n11;
                }
                return Math.abs(n11 - n4) <= n6 >>> 1 && Math.abs(n12 - n3) <= n5 >>> 1;
            }
            if (prevX == n2 && posX == n2) {
                return Math.abs(posZ - n4) <= n6 >>> 1 && Math.abs(posY - n3) <= n5 >>> 1;
            }
        }
        return false;
    }

    protected void onBounce(final int flags, final int n, final int n2, final int n3) {
        if (this.kind == 6 || this.kind == 10) {
            ++this.stepCount;
            this.game.onVehicleTouch(this, n, n2, n3);
            // lockedX equal to -118850 means no point is locked, so only the first fast floor
            // touch fixes a point; the magnitude check needs at least 10000 in fixed point with 5
            // fraction bits.
            if ((flags & 0x2) != 0x0 && this.lockedX == -118850 && magnitude(this.velX, this.velY, this.velZ, 5) >= 10000) {
                this.lockedX = n;
                this.lockedZ = n3;
                this.cursor.seek(0, false);
            }
            // Every bounce keeps 65 percent of the steer, e.g. 63 becomes 40.
            this.setSteer(this.steer * 65 / 100);
        }
    }

    protected void limitMotion() {
        if (this.kind != 6 && this.kind != 10) {
            // once the end point has been reached or passed, stop or run the path backwards
            if (this.hasTarget && (this.prevX != this.posX && ((this.posX - this.groundY & 0x800000) != (this.prevX - this.groundY & 0x800000) || this.posX == this.groundY || this.prevX == this.groundY)
                    || this.prevZ != this.posZ && ((this.posZ - this.wallLeft & 0x800000) != (this.prevZ - this.wallLeft & 0x800000) || this.posZ == this.wallLeft || this.prevZ == this.wallLeft))) {
                if (!this.keepTarget) {
                    this.velX = 0;
                    this.velY = 0;
                    this.velZ = 0;
                    return;
                }
                // Swapping start and end makes the sprite run the same path back the other way.
                this.setTarget(this.groundY, this.wallLeft, this.sidePointA, this.sidePointB, this.sideFlags, this.keepTarget);
            }
            return;
        }
        RaceGame.onSelectAction();
    }

    protected final void notifyHit(final Sprite sprite, final int[] array) {
        if (Engine.screenId == 36) {
            LevelScene.resolveHit(sprite, this, array);
        }
        ++this.hitCount;
    }

    public final void pushToCursor() {
        if (this.trackCursor != null) {
            this.trackCursor.step(this.screenPos[0], this.screenPos[1]);
        }
    }

    // bit mask of the bounds the sprite rests against and is pushed into
    private int sideFlags() {
        int n = 0;
        // An axis is pinned only when the sprite sits exactly on the bound with no velocity and
        // the acceleration pushes it into that bound.
        if (this.posX == 0 && this.velX == 0 && this.accX <= 0) {
            n |= 0x8;
        }
        if (this.posX == 18290 && this.velX == 0 && this.accX >= 0) {
            n |= 0x4;
        }
        final int n2 = this.accY + this.steerForce - 10000;
        if (this.posY == 0 && this.velY == 0 && n2 <= 0) {
            n |= 0x2;
        }
        if (this.posY == 10000 && this.velY == 0 && n2 >= 0) {
            n |= 0x1;
        }
        if (this.posZ == -2000 && this.velZ == 0 && this.accZ <= 0) {
            n |= 0x20;
        }
        if (this.posZ == 36600 && this.velZ == 0 && this.accZ >= 0) {
            n |= 0x10;
        }
        return n;
    }

    public final void bounceOff(final int n, final int n2, final int n3) {
        if ((n & 0x3) != 0x0) {
            // An early return here also skips the X and Z reflections for a combined mask.
            if (this.velY == 0) {
                return;
            }
            this.hitY = n2;
            // Fraction of the step taken before the hit, in 1/1024 units; the hit point is then
            // interpolated along the velocity.
            final int n4 = (this.hitY - this.prevY << 10) / this.velY;
            this.hitX = this.prevX + (n4 * this.velX >> 10);
            this.hitZ = this.prevZ + (n4 * this.velZ >> 10);
            // Mirroring about the plane keeps the distance already travelled past it, e.g. plane 0
            // and pos -30 gives 30.
            this.posY = (n2 << 1) - this.posY;
            // n3 is a loss percentage, so 90 keeps a tenth of the speed and reverses it.
            this.velY = -this.velY * (100 - n3) / 100;
        }
        if ((n & 0xC) != 0x0) {
            if (this.velX == 0) {
                return;
            }
            this.hitX = n2;
            final int n5 = (this.hitX - this.prevX << 10) / this.velX;
            this.hitY = this.prevY + (n5 * this.velY >> 10);
            this.hitZ = this.prevZ + (n5 * this.velZ >> 10);
            this.posX = (n2 << 1) - this.posX;
            this.velX = -this.velX * (100 - n3) / 100;
        }
        if ((n & 0x30) != 0x0) {
            if (this.velZ == 0) {
                return;
            }
            this.hitZ = n2;
            final int n6 = (this.hitZ - this.prevZ << 10) / this.velZ;
            this.hitY = this.prevY + (n6 * this.velY >> 10);
            this.hitX = this.prevX + (n6 * this.velX >> 10);
            this.posZ = (n2 << 1) - this.posZ;
            this.velZ = -this.velZ * (100 - n3) / 100;
        }
    }

    private void applyBounds(final int n) {
        if (n == 0) {
            return;
        }
        if ((n & 0x1) != 0x0) {
            this.bounceOff(1, 10000, RaceGame.paletteB + this.dampY);
        }
        if ((n & 0x2) != 0x0) {
            // Returning here when velY is zero also skips the wall and far-bound checks that
            // follow.
            if (this.velY == 0) {
                return;
            }
            this.hitY = 0;
            final int n2 = (this.hitY - this.prevY) * 1000 / this.velY;
            this.hitX = this.prevX + n2 * this.velX / 1000;
            this.hitZ = this.prevZ + n2 * this.velZ / 1000;
            // The floor resets Y to the previous position instead of mirroring, and applies
            // separate friction percentages to each axis.
            this.posY = this.prevY;
            final int n3 = RaceGame.paletteR + this.dampX;
            final int n4 = RaceGame.paletteB + this.dampY;
            final int n5 = RaceGame.paletteG + this.dampZ;
            // Only Y is reversed; X and Z keep their direction and lose speed by the floor
            // friction.
            this.velY = -this.velY * (100 - n4) / 100;
            this.velX = this.velX * (100 - n3) / 100;
            this.velZ = this.velZ * (100 - n5) / 100;
        }
        if ((n & 0x4) != 0x0) {
            this.bounceOff(4, 18290, 90);
        }
        if ((n & 0x8) != 0x0) {
            this.bounceOff(8, 0, 90);
        }
        if ((n & 0x10) != 0x0) {
            this.bounceOff(16, 36600, 90);
        }
        if ((n & 0x20) != 0x0) {
            this.bounceOff(32, -2000, 90);
        }
        // A jump of over 50000 in one step shifts the recorded hit point by 10000 in the direction
        // of motion when it already lies above 10000.
        if (Math.abs(this.posX - this.prevX) > 50000) {
            if (this.hitX > 10000) {
                this.hitX += 10000 * ((this.posX - this.prevX > 0) ? 1 : ((this.posX - this.prevX == 0) ? 0 : -1));
            }
        }
        if (Math.abs(this.posY - this.prevY) > 50000) {
            if (this.hitY > 10000) {
                this.hitY += 10000 * ((this.posY - this.prevY > 0) ? 1 : ((this.posY - this.prevY == 0) ? 0 : -1));
            }
        }
        if (Math.abs(this.posZ - this.prevZ) > 50000) {
            if (this.hitZ > 10000) {
                this.hitZ += 10000 * ((this.posZ - this.prevZ > 0) ? 1 : ((this.posZ - this.prevZ == 0) ? 0 : -1));
            }
        }
    }

    // bit mask of the bounds crossed during the last step
    private int boundaryFlags() {
        int n = 0;
        if (this.posX < 0 && this.prevX > 0) {
            n |= 0x8;
        }
        if (this.posX > 18290 && this.prevX < 18290) {
            n |= 0x4;
        }
        // The floor also counts as touched whenever either end of the step sits exactly on Y 0
        // while moving vertically, not only on a strict crossing.
        if ((this.posY < 0 && this.prevY > 0) || ((this.posY == 0 || this.prevY == 0) && this.velY != 0)) {
            n |= 0x2;
        }
        if (this.posY > 10000 && this.prevY < 10000) {
            n |= 0x1;
        }
        if (this.posZ < -2000 && this.prevZ > -2000) {
            n |= 0x20;
        }
        if (this.posZ > 36600 && this.prevZ < 36600) {
            n |= 0x10;
        }
        return n;
    }

    private void initCursor() {
        final int n = 5 + 5 * RaceGame.carColorIndex;
        this.reachPoints = new int[14][2];
        this.cursor = new ItemCursor(RaceGame.arrowSheet, n, -1);
        this.lockedX = -118850;
        this.lockedZ = -118850;
        this.tailStep = 0;
    }

    private void initScratch() {
        this.tmpVec3 = new int[3];
        this.tmpVec2 = new int[3];
        this.tmpVec = new int[3];
        this.projections = new int[5][2][3];
        this.rangeBuf = new int[2];
    }

    public final void drawTail() {
        if (this.tailX == -118850) {
            return;
        }
        final int[] scratch = Engine.colors;
        // The tail is cleared once the sprite has passed the tail point in its direction of
        // travel, or when the tail lies on the wrong side of Z 18300.
        if ((this.velZ <= 0 || this.posZ >= this.tailZ || this.tailZ <= 18300) && (this.velZ >= 0 || this.posZ <= this.tailZ || this.tailZ >= 18300)) {
            this.tailX = -118850;
            this.tailZ = -118850;
            this.tailStep = 0;
            return;
        }
        RaceGame.toScreenOffset(scratch, this.tailX, 0, this.tailZ);
        RaceGame.arrowSheet.drawFrame(Engine.graphics, 37, this.tailStep - 1, scratch[0], scratch[1]);
    }

    public final void computeReach() {
        int n = 0;
        for (int i = 0; i < Sprite.ANGLE_TABLE.length; ++i) {
            n = Math.max(Sprite.ANGLE_TABLE[i][1], n);
        }
        int[][][] projections = this.projections;
        // Projection depth grows to the largest bounce index in the table plus two, so
        // fillProjections never runs past the array end.
        if (projections.length < n + 2) {
            projections = new int[n + 2][2][3];
        }
        projections[0][0][0] = this.posX;
        projections[0][0][1] = this.posY;
        projections[0][0][2] = this.posZ;
        projections[0][1][0] = this.velX;
        projections[0][1][1] = this.velY;
        projections[0][1][2] = this.velZ;
        this.fillProjections(projections, n + 2);
        for (int j = 0; j < Sprite.ANGLE_TABLE.length; ++j) {
            // Entries with a zero third column use the next bounce and the smaller root; the
            // others use the stated bounce and the larger root.
            final int n2 = Sprite.ANGLE_TABLE[j][1] + ((Sprite.ANGLE_TABLE[j][2] == 0) ? 1 : 0);
            final int n3 = (Sprite.ANGLE_TABLE[j][2] == 0) ? 0 : 1;
            final int[] solveRange;
            // A missing root or a negative time marks that reach point as -118850, meaning
            // unreachable.
            if ((solveRange = this.solveRange(projections[n2][1][1], projections[n2][0][1], Sprite.ANGLE_TABLE[j][0])) == null || solveRange[n3] < 0) {
                this.reachPoints[j][0] = -118850;
                this.reachPoints[j][1] = -118850;
            }
            else {
                this.predictPos(this.tmpVec, projections[n2][1], projections[n2][0], solveRange[n3]);
                this.reachPoints[j][0] = this.tmpVec[0];
                this.reachPoints[j][1] = this.tmpVec[2];
            }
        }
    }

    private void predictPos(final int[] array, final int[] array2, final int[] array3, final int n) {
        final int n2 = this.accY + this.steerForce - 10000;
        array[0] = array3[0] + array2[0] * n / 50;
        // Time n is in 1/50 ticks, so the gravity term n2*n*n/5000 is half of acceleration times
        // (n/50) squared.
        array[1] = array3[1] + array2[1] * n / 50 + n2 * n * n / 5000;
        array[2] = array3[2] + array2[2] * n / 50;
    }

    private void predictVel(final int[] array, final int[] array2, final int n) {
        final int n2 = this.accY + this.steerForce - 10000;
        array[0] = array2[0];
        array[1] = array2[1] + n2 * n / 50;
        array[2] = array2[2];
    }

    private void applyDamping(final int[] array, final int[] array2) {
        final int dampX = RaceGame.paletteR + this.dampX;
        final int dampY = RaceGame.paletteB + this.dampY;
        final int dampZ = RaceGame.paletteG + this.dampZ;
        array[0] = array2[0] * (100 - dampX) / 100;
        // Only Y is reversed, matching the floor bounce in applyBounds.
        array[1] = -array2[1] * (100 - dampY) / 100;
        array[2] = array2[2] * (100 - dampZ) / 100;
    }

    private int intersectLine(final int[] array, final int[] array2, final int n) {
        final long n2 = array2[0] - this.posX;
        final long n3 = array2[1] - this.posY;
        final long n4 = array2[2] - this.posZ;
        final int n5 = (int)((array2[2] * this.posX - this.posZ * array2[0]) / n4 + n2 * 18300L / n4);
        final int fixedSqrt = Engine.integerSqrt((long)this.posX * this.posX + (long)this.posZ * this.posZ, 12);
        final int fixedSqrt2 = Engine.integerSqrt((long)(n5 * n5 + 334890000), 12);
        final int fixedSqrt3 = Engine.integerSqrt((long)(array2[0] * array2[0] + array2[2] * array2[2]), 12);
        final int n6 = array2[1] + (fixedSqrt3 - fixedSqrt2) * (this.posY - array2[1]) / (fixedSqrt3 - fixedSqrt) + 0;
        final long n7 = Math.max(n6, n) - this.posY;
        final long n8 = 18300 - this.posZ;
        final long n9 = n7 * n4 - n3 * n8;
        final long n10 = (this.accY + this.steerForce - 10000) * n4 * n8 * (n8 - n4);
        // The square root argument must be positive, so matching signs of numerator and
        // denominator leave no valid window.
        if ((n9 <= 0L && n10 >= 0L) || (n9 >= 0L && n10 <= 0L)) {
            return -1;
        }
        final int fixedSqrt4 = Engine.integerSqrt(n10 / (2L * n9), 12);
        array[0] = -1;
        array[1] = -1;
        // The sign decides whether the window runs from zero to the limit or from the limit to
        // unbounded.
        if (n4 * n9 < 0L) {
            array[1] = (int)(1000L * Math.abs(n4) / fixedSqrt4);
            array[0] = 0;
        }
        else {
            array[1] = Integer.MAX_VALUE;
            array[0] = (int)(1000L * Math.abs(n4) / fixedSqrt4);
        }
        return 0;
    }

    private int solveTime(final int[] array, final int n, final int[] array2) {
        final long n2 = array2[0] - this.posX;
        final long n3 = array2[1] - this.posY;
        final long n4 = array2[2] - this.posZ;
        final long n5 = n2 * n2 + n3 * n3 + n4 * n4;
        final int n6 = this.accY + this.steerForce - 10000;
        long n7;
        // A negative discriminant is clamped to zero so the square root stays real.
        if ((n7 = (n3 + (long)n * n / n6) * (n3 + (long)n * n / n6) - n5) < 0L) {
            n7 = 0L;
        }
        final long n8 = 5000L * ((long)n * n + n3 * n6) / (n6 * n6);
        final long n9 = -5000L * Engine.integerSqrt(n7, 12) / n6;
        array[0] = -1;
        array[1] = -1;
        // Either root below zero means the target cannot be reached at this speed.
        if (n8 - n9 < 0L) {
            return -1;
        }
        if (n8 + n9 < 0L) {
            return -1;
        }
        array[1] = 20 * Engine.integerSqrt(n8 + n9, 12);
        array[0] = 20 * Engine.integerSqrt(n8 - n9, 12);
        return 0;
    }

    private int timeToY(final int[] array, final int n) {
        if (n < this.posY) {
            return -1;
        }
        final long n2 = 2L * (this.posY - n) * (this.accY + this.steerForce - 10000);
        return this.solveRange(Engine.integerSqrt(n2, 12), this.posY, array[1])[1];
    }

    public final int velocityTo(final int[] array, final int[] array2, final int n) {
        final int n2 = this.timeToY(array2, n) * 20;
        if (n2 < 0) {
            return -1;
        }
        array[0] = (int)((array2[0] - this.posX) * 1000L / n2);
        array[1] = (int)((array2[1] - this.posY) * 1000L / n2 - (this.accY + this.steerForce - 10000) * n2 / 2000);
        array[2] = (int)((array2[2] - this.posZ) * 1000L / n2);
        // array3 is the time to reach Z 18300 at the new Z velocity; a zero Z velocity divides by
        // zero.
        array[3] = Math.abs((this.posZ - 18300) * 1000 / array[2]);
        return 0;
    }

    public final int solveInterval(final int[] array, final int n, final int[] array2, final int n2) {
        final int n3 = this.timeToY(array2, n) * 20;
        if (n3 < 0) {
            return -1;
        }
        if (this.intersectLine(this.rangeBuf, array2, n2) < 0) {
            return -1;
        }
        final int n4 = this.rangeBuf[1];
        // The flight time must fall inside the line window or no solution exists.
        if (n3 < this.rangeBuf[0] || n3 > n4) {
            return -1;
        }
        array[0] = (int)((array2[0] - this.posX) * 1000L / n3);
        array[1] = (int)((array2[1] - this.posY) * 1000L / n3 - (this.accY + this.steerForce - 10000) * n3 / 2000);
        array[2] = (int)((array2[2] - this.posZ) * 1000L / n3);
        array[3] = Math.abs((this.posZ - 18300) * 1000 / array[2]);
        return 0;
    }

    public final int solveIntervalBoth(final int[] array, final int[] array2, final int n, final int n2) {
        final long n3 = array2[0] - this.posX;
        final long n4 = array2[1] - this.posY;
        final long n5 = array2[2] - this.posZ;
        if (this.solveTime(this.rangeBuf, n, array2) < 0) {
            return -1;
        }
        final int n6 = this.rangeBuf[1];
        final int n7 = this.rangeBuf[0];
        int n8;
        int n9;
        if (this.intersectLine(this.rangeBuf, array2, n2) < 0) {
            n8 = Integer.MAX_VALUE;
            n9 = -1;
        }
        else {
            n8 = this.rangeBuf[1];
            n9 = this.rangeBuf[0];
        }
        // The two time windows must overlap, and the earlier bound of the overlap is used.
        if (n7 > n8 || n6 < n9) {
            return -1;
        }
        // A window starting at zero is rejected.
        if (n9 != 0) {
            final int max = Math.max(n7, n9);
            array[0] = (int)(n3 * 1000L / max);
            array[1] = (int)(n4 * 1000L / max - (this.accY + this.steerForce - 10000) * max / 2000);
            array[2] = (int)(n5 * 1000L / max);
            array[3] = Math.abs((this.posZ - 18300) * 1000 / array[2]);
            return 0;
        }
        return -1;
    }

    public final int velocityFor(final int[] array, final int n) {
        final int[] scratch = Engine.colors;
        final int[] sprite2 = Engine.cellBackup;
        sprite2[0] = this.posX;
        sprite2[1] = this.posY;
        sprite2[2] = this.posZ;
        final int velocity = this.computeVelocity(scratch, sprite2, array, n);
        this.velX = scratch[0];
        this.velY = scratch[1];
        this.velZ = scratch[2];
        return velocity;
    }

    private int computeVelocity(final int[] array, final int[] array2, final int[] array3, final int n) {
        if (n <= 0) {
            return -1;
        }
        array[0] = (array3[0] - array2[0]) * 1000 / n;
        // Vertical velocity subtracts half of acceleration times flight time so the arc ends at
        // the target, with time in thousandths.
        array[1] = (array3[1] - array2[1]) * 1000 / n - (this.accY + this.steerForce - 10000) * n / 2000;
        array[2] = (array3[2] - array2[2]) * 1000 / n;
        return 0;
    }

    // roots of the vertical motion equation, sorted into rangeBuf
    private int[] solveRange(final int n, final int n2, final int n3) {
        // Roots come from the quadratic in time with velocity n, start n2 and target height n3;
        // both are returned in ascending order in the shared rangeBuf, which later calls
        // overwrite.
        final int n4 = n * 100 / (this.accY + this.steerForce - 10000);
        final long n5 = (long)n4 * n4 + 2L * (n3 - n2) * 100L * 100L / (this.accY + this.steerForce - 10000);
        // No real root, so the target height is never reached.
        if (n5 < 0L) {
            return null;
        }
        final int fixedSqrt = Engine.integerSqrt(n5, 12);
        final int n6 = fixedSqrt - n4 >> 1;
        final int n7 = -fixedSqrt - n4 >> 1;
        final int min = Math.min(n6, n7);
        final int max = Math.max(n7, n6);
        this.rangeBuf[0] = min;
        this.rangeBuf[1] = max;
        return this.rangeBuf;
    }

    final void enableTrail() {
        if (this.trail == null) {
            this.trail = new int[20];
        }
        this.trailIndex = 0;
    }

    final void disableTrail() {
        this.trailIndex = -1;
        this.trail = null;
    }

    final void recordTrail() {
        if (this.trailIndex < 0 || this.trail == null) {
            return;
        }
        // trail holds ten X,Y pairs in a ring; the index counts written ints, so it advances by
        // two.
        final int n = this.trailIndex % 20;
        this.trail[n] = this.screenPos[0] + RaceGame.cameraX;
        this.trail[n + 1] = this.screenPos[1] + RaceGame.cameraY;
        this.trailIndex += 2;
    }

    final void drawTrail(final int n) {
        if (this.trailIndex <= 0 || this.trail == null) {
            return;
        }
        final int n2 = (this.trailIndex - 2) % 20;
        int n3;
        // After one full wrap the oldest pair sits just after the newest, so drawing starts there
        // and then runs from the start.
        if ((this.trailIndex - 2) / 20 != 0) {
            n3 = 1;
        }
        else {
            n3 = 0;
        }
        final int n4;
        if ((n4 = ((n3 != 0) ? 20 : n2)) == 0) {
            return;
        }
        final int start = (n3 != 0) ? (n2 + 2) : 0;
        int x;
        int y;
        if (start < 20) {
            x = this.trail[start] - RaceGame.cameraX;
            y = this.trail[start + 1] - RaceGame.cameraY;
        }
        else {
            x = this.trail[0] - RaceGame.cameraX;
            y = this.trail[1] - RaceGame.cameraY;
        }
        if (n3 != 0) {
            for (int i = n2 + 2; i < 20; i += 2) {
                final int lastX = x;
                final int lastY = y;
                x = this.trail[i] - RaceGame.cameraX;
                y = this.trail[i + 1] - RaceGame.cameraY;
                if (n == 1) {
                    RaceGame.arrowSheet.drawFrame(Engine.graphics, 6, 0, lastX, lastY);
                }
            }
        }
        for (int j = 0; j <= n2; j += 2) {
            final int lastX = x;
            final int lastY = y;
            x = this.trail[j] - RaceGame.cameraX;
            y = this.trail[j + 1] - RaceGame.cameraY;
            if (n == 1) {
                RaceGame.arrowSheet.drawFrame(Engine.graphics, 6, 0, lastX, lastY);
            }
        }
    }

    private void fillProjections(final int[][][] array, final int n) {
        for (int i = 1; i < n + 1; ++i) {
            // Each step flies to the next landing at height 0, then damps the velocity for the
            // bounce; row i holds the state right after bounce i.
            final int n2 = this.solveRange(array[i - 1][1][1], array[i - 1][0][1], 0)[1];
            this.predictVel(this.tmpVec2, array[i - 1][1], n2);
            this.applyDamping(this.tmpVec3, this.tmpVec2);
            array[i][1][0] = this.tmpVec3[0];
            array[i][1][1] = this.tmpVec3[1];
            array[i][1][2] = this.tmpVec3[2];
            this.predictPos(this.tmpVec, array[i - 1][1], array[i - 1][0], n2);
            array[i][0][0] = this.tmpVec[0];
            array[i][0][1] = this.tmpVec[1];
            array[i][0][2] = this.tmpVec[2];
        }
    }

    public final int projectAhead(final int[] array, final int[] array2) {
        array[2] = 18300;
        if (array2[2] == 0) {
            return -1;
        }
        // Time to Z 18300 in hundredths, always positive.
        final int n2 = Math.abs((array[2] - this.posZ) * 100 / array2[2]);
        final int n4 = this.accY + this.steerForce - 10000;
        array[0] = this.posX + array2[0] * n2 / 100;
        array[1] = this.posY + array2[1] * n2 / 100 + n4 * n2 * n2 / 20000;
        return 0;
    }

    public final int reachAt(final int n) {
        // Linear interpolation between the last reach point and entry 4; equal Z values there
        // divide by zero.
        return (int)(this.reachPoints[this.reachPoints.length - 1][0] + (n - (long)this.reachPoints[this.reachPoints.length - 1][1]) * (this.reachPoints[4][0] - this.reachPoints[this.reachPoints.length - 1][0]) / (this.reachPoints[4][1] - this.reachPoints[this.reachPoints.length - 1][1]));
    }

    public static int magnitude(final long n, final long n2, final long n3, final int n4) {
        return Engine.integerSqrt(n * n + n2 * n2 + n3 * n3, n4);
    }

    public final void setTail(final int n, final int n2, final int n3) {
        this.tailX = n;
        this.tailZ = n2;
        this.tailStep = n3;
    }

    public final void resetLimits() {
        this.lockedX = -118850;
        this.lockedZ = -118850;
    }

    public final void drawCursorPointer() {
        final int[] scratch = Engine.colors;
        RaceGame.toScreenOffset(scratch, this.posX, 0, this.posZ);
        final int n = 1 + 8 * RaceGame.carColorIndex;
        RaceGame.arrowSheet.drawFrame(Engine.graphics, n, 0, scratch[0], scratch[1]);
        if (this.lockedX != -118850) {
            RaceGame.toScreenOffset(scratch, this.lockedX, 0, this.lockedZ);
            if (this.cursor.step(scratch[0], scratch[1]) == -1) {
                this.resetLimits();
            }
        }
    }

    static {
        ANGLE_TABLE = new int[][] { { 3000, 0, 1 }, { 2200, 0, 1 }, { 1600, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 0 }, { 1600, 0, 0 }, { 2200, 0, 0 }, { 3000, 0, 0 }, { 3000, 1, 1 }, { 2200, 1, 1 }, { 1600, 1, 1 }, { 0, 1, 1 }, { 0, 1, 1 } };
    }

    public void drawHistory() {
        if ((this.prevX != this.posX || this.prevY != this.posY || this.prevZ != this.posZ) && this.flashMode > 0) {
            int n = 2;
            if (this.flashMode == 2) {
                n = 6;
            }
            final int[] scratch = Engine.colors;
            for (int i = 0; i <= 3; ++i) {
                int n2 = i;
                // Moving away from the viewer the history is drawn in reverse so nearer frames
                // draw on top.
                if (this.velZ < 0) {
                    n2 = 3 - i;
                }
                if (n2 != 3) {
                    RaceGame.toScreenOffset(scratch, this.history[n2][0], this.history[n2][1], this.history[n2][2]);
                    RaceGame.arrowSheet.drawFrame(Engine.graphics, n + 2 - n2 + 8 * RaceGame.carColorIndex, 0, scratch[0], scratch[1]);
                }
            }
        }
        RaceGame.arrowSheet.drawFrame(Engine.graphics, 0, 0, this.screenPos[0], this.screenPos[1]);
    }
}
