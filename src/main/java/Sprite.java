/**
 * Moves a single body through a fixed-point box world and predicts where it will go. Each update
 * integrates acceleration, spin force and gravity in four substeps. It then tests the segment from
 * the previous to the new position against the planes of up to 18 contact sprites with intersects,
 * reflects off the last one hit, clamps against fixed box bounds through boundaryFlags,
 * applyBounds and onBounce, and reprojects to the screen. Kinds 6 and 10 behave as balls: only
 * they get the scratch arrays, bounce mark, trail and the prediction chain, in which
 * fillProjections links solveRange, predictVel, applyDamping and predictPos to estimate successive
 * floor bounces. The solvers share rangeBuf, the tmp vectors and Engine scratch arrays, so each
 * call overwrites the previous result.
 */
public class Sprite
{
    /**
     * Receives the crossing point written by intersects during update and is handed to notifyHit
     * on both sprites of a contact.
     */
    private int[] hitPoint = new int[3];
    /**
     * Set to true at the end of every update and cleared nowhere in this class, so reset does not
     * restore it.
     */
    public boolean canBounce;
    /**
     * Position in fixed-point world units. The setters also copy it into prev and reproject it,
     * while direct writes in update and bounceOff do neither.
     */
    public int posX, posY, posZ;
    /**
     * Position at the start of the current update. intersects, bounceOff and the bound checks
     * treat the prev-to-pos segment as the path travelled this step.
     */
    public int prevX, prevY, prevZ;
    /**
     * Velocity in units per second of simulated time. Each substep adds velocity divided by
     * stepsPerSecond to the position.
     */
    public int velX, velY, velZ;
    public int accX, accY, accZ;
    /**
     * spin is kept in the range -63 to 63. spinForce is added to accY in every vertical formula in
     * this class.
     */
    protected int spinForce, spin;
    /**
     * Contact point of the latest bounce, filled by bounceOff or the floor branch of applyBounds
     * and passed on to onBounce.
     */
    private int hitX, hitY, hitZ;
    /**
     * update divides 4800 by this value, so 100 gives 48 per-second divisions per substep and 50
     * gives 96, making each step move half as far.
     */
    int timeScale;
    /**
     * Three rows of x, y and z, filled by the first three substeps of update and drawn back as
     * trailing images by drawSelf.
     */
    protected int[][] history = new int[3][3];
    /**
     * Extra loss percentages added to the RaceGame surface damping on floor bounces, both in
     * applyBounds and in the predicted bounces of applyDamping. setSpin chooses them by shotType.
     */
    protected int dampY = 0;
    protected int dampZ = 0;
    protected int dampX = 0;
    /**
     * Loss percentage that this sprite imposes on another sprite that bounces off it in update.
     */
    int bounceLoss;
    RaceGame game;
    public int hitCount;
    /**
     * planeMask bits choose which axis-aligned plane through this sprite's position others collide
     * with: 0x3 a Y plane, 0xC an X plane, 0x30 a Z plane. Zero makes intersects report no
     * contact. The sizes are full extents, and intersects compares against half of each.
     */
    int sizeX, sizeY, planeMask;
    /**
     * Kinds 6 and 10 get ball behaviour throughout this class. reset turns 10 into 6 and every
     * other kind into -1.
     */
    public int kind = -1;
    /**
     * Path state for non-ball sprites. limitMotion stops or reverses the sprite once it reaches or
     * passes the end point.
     */
    private boolean hasPath;
    private int pathFromX, pathFromZ, pathToX, pathToZ;
    private int pathTicks = -1;
    private boolean pathLoops;
    /**
     * Screen coordinates written by projectSelf through RaceGame.toScreenOffset and used for
     * drawing and the trail.
     */
    public final int[] screenPos = new int[2];
    ItemCursor animation;
    /**
     * Fixed 18 slots. update tests every non-null slot each step, in index order.
     */
    Sprite[] contacts;
    /**
     * Ring of 20 ints holding 10 screen points. The camera offset is added on record so drawTrail
     * can subtract the current camera.
     */
    private int[] trail;
    /**
     * -1 means the trail is off. Otherwise it counts ints written and grows by 2 per recorded
     * point, so dividing by 20 tells whether the ring has wrapped.
     */
    public int trailIndex = -1;
    /**
     * Each row holds a target height, a bounce index and a root selector, read by computeReach to
     * fill the matching row of reachPoints.
     */
    protected static final int[][] REACH_TABLE;

    public int bounceCount;
    public ItemCursor bounceMark;
    /**
     * The value -118850 in bounceMarkX means no mark is shown. drawShadow and onBounce both test
     * for it.
     */
    public int bounceMarkX, bounceMarkZ;
    /**
     * drawSelf draws history images only when this is above zero, and the value 2 selects base
     * frame 6 instead of 2.
     */
    public int speedClass;
    /**
     * Read by setSpin to choose the per-axis damping. Set the shot type before calling setSpin,
     * because setSpin reads it.
     */
    public int shotType;
    /**
     * landX of -118850 means no landing marker. landMark is stored one above the frame that
     * drawLanding draws.
     */
    protected int landX, landZ, landMark;
    public int frames;
    /**
     * One x, z pair per REACH_TABLE row, or -118850 in both slots when no reachable time exists.
     */
    public int[][] reachPoints;
    /**
     * Two-int result buffer shared by solveRange, netWindow and solveTime, so a result must be
     * copied before the next of those calls.
     */
    int[] rangeBuf;
    int[] tmpVec;
    int[] tmpVec2;
    int[] tmpVec3;
    /**
     * Row i holds a position in [i][0] and a velocity in [i][1]. Row 0 is the current state, and
     * each later row is the predicted state just after the next floor bounce.
     */
    int[][][] projections;
    public int shotSpeed;
    public boolean scored;

    /**
     * Delegates with zero sizes and mask, so other sprites' tests against this sprite's own plane
     * always fail until setMask is called.
     */
    public Sprite(final RaceGame game, final int kind) {
        this(game, null, kind);
    }

    public Sprite(final RaceGame game, final int sizeX, final int sizeY, final int planeMask, final int kind) {
        this(game, sizeX, sizeY, planeMask, null, kind);
    }

    public Sprite(final RaceGame game, final Sprite[] contacts, final int kind) {
        this(game, 0, 0, 0, contacts, kind);
    }

    /**
     * setSpin runs while kind still holds its initial -1, so the ball damping branch is skipped
     * during construction.
     */
    public Sprite(final RaceGame game, final int sizeX, final int sizeY, final int planeMask, final Sprite[] contacts, final int kind) {
        this.game = game;
        this.setSpin(0);
        this.setTimeScale(100);
        this.setMask(sizeX, sizeY, planeMask);
        this.kind = kind;
        // The array passed in is not kept: up to 18 of its references are copied into a fresh
        // array, and any beyond 18 are dropped.
        this.contacts = new Sprite[18];
        for (int i = 0; contacts != null && i < contacts.length && i < this.contacts.length; ++i) {
            this.contacts[i] = contacts[i];
        }
        // The returned number is discarded.
        Engine.randomInt(0, 16777215);
        // Only ball kinds allocate reachPoints, bounceMark, projections and the tmp buffers. The
        // prediction and solver methods read those buffers, so they need a sprite built with kind
        // 6 or 10.
        if (kind == 6 || kind == 10) {
            this.initBall();
            this.initScratch();
        }
    }

    /**
     * Returns the sprite to rest at the origin with no contacts, animation or path. canBounce,
     * spin and the trail are left as they were.
     */
    public final void reset() {
        this.setVectors(null, null, null);
        this.setMask(0, 0, 2);
        this.clearContacts();
        this.animation = null;
        this.hitCount = 0;
        this.bounceLoss = 0;
        this.setTimeScale(100);
        // setPath moves the sprite to the origin and zeroes its velocity as a side effect, and the
        // next line then drops the path flag it set.
        this.setPath(0, 0, 0, 0, 0, false);
        this.hasPath = false;
        this.scored = false;
        // Ball kinds keep their ball state as kind 6 with bounce count, mark and frame counter
        // cleared. Any other kind becomes -1.
        if (this.kind != 6 && this.kind != 10) {
            this.kind = -1;
        }
        else {
            this.kind = 6;
            this.bounceCount = 0;
            this.clearBounceMark();
            this.frames = 0;
        }
    }

    /**
     * A null array stands for a zero vector. Position goes through the setters, so prev matches
     * pos and the next update sees no segment crossing any plane.
     */
    public final void setVectors(final int[] pos, final int[] vel, final int[] acc) {
        if (pos == null) {
            this.setPosX(0);
            this.setPosY(0);
            this.setPosZ(0);
        }
        else {
            this.setPosX(pos[0]);
            this.setPosY(pos[1]);
            this.setPosZ(pos[2]);
        }
        if (vel == null) {
            this.velX = 0;
            this.velY = 0;
            this.velZ = 0;
        }
        else {
            this.velX = vel[0];
            this.velY = vel[1];
            this.velZ = vel[2];
        }
        if (acc == null) {
            this.accX = 0;
            this.accY = 0;
            this.accZ = 0;
            return;
        }
        this.accX = acc[0];
        this.accY = acc[1];
        this.accZ = acc[2];
    }

    /**
     * Setting prev to the same value makes a teleport count as no motion, so intersects and
     * boundaryFlags see no crossing from it.
     */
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

    public final void setSpin(final int spin) {
        if (spin < -63) {
            this.spin = -63;
        }
        else if (spin > 63) {
            this.spin = 63;
        }
        else {
            this.spin = spin;
        }
        if (this.spin <= 0) {
            // Negative spin scales to at most 15000 and positive spin to at most 8000, so the
            // force is asymmetric, e.g. spin -63 gives -15000 and 63 gives 8000.
            this.spinForce = 15000 * this.spin / 63;
        }
        else {
            this.spinForce = 8000 * this.spin / 63;
        }
        // Only ball kinds recompute damping from the shot type. Types 0, 4 and 5 clear it, and an
        // unknown type leaves the previous damping in place.
        if (this.kind == 6 || this.kind == 10) {
            // The percentage uses the unclamped argument for its sign, so it can pick the wrong
            // divisor only when the sign of spin was at its clamp, which leaves it unchanged.
            final int percent = (spin <= 0) ? (100 * Math.abs(this.spinForce) / 15000) : (100 * Math.abs(this.spinForce) / 8000);
            switch (this.shotType) {
                case 0:
                case 4:
                case 5: {
                    this.dampX = 0;
                    this.dampY = 0;
                    this.dampZ = 0;
                    break;
                }
                case 1: {
                    // This shot type scales by zero, so its damping is always zero.
                    this.dampX = 0 * percent / 100;
                    this.dampY = 0 * percent / 100;
                    this.dampZ = 0 * percent / 100;
                    return;
                }
                case 2: {
                    // Damping grows with spin strength, e.g. spin 63 gives percent 100 and damping
                    // 20 on each axis, while spin 32 gives percent 50 and damping 10.
                    this.dampX = 20 * percent / 100;
                    this.dampY = 20 * percent / 100;
                    this.dampZ = 20 * percent / 100;
                    return;
                }
                case 3: {
                    // This type uses fixed damping whatever the spin.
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

    /**
     * A non-zero ticks retimes the flight so that reaching depth z takes about that many ticks,
     * e.g. timeToReach 2400 with ticks 30 gives timeScale 80 and 60 divisions per substep. A zero
     * ticks instead moves the sprite along its path at normal speed. The return value is always 0.
     */
    public final int setArrival(final int z, final int ticks) {
        final int timeToReach = this.timeToReach(z);
        if (ticks != 0) {
            int timeScale = timeToReach / ticks;
            // 4800 divided by 99 still gives 48 divisions in update, the same step as 100.
            if (timeScale == 100) {
                timeScale = 99;
            }
            this.setTimeScale(timeScale);
        }
        else {
            this.setTimeScale(100);
            // Flight time to depth z in 1/64 ticks; velZ of zero divides by zero here.
            final int time = (z - this.posZ << 6) / this.velZ;
            final int netAccY = this.accY + this.spinForce - 10000;
            this.setPosX(this.posX + (this.velX * time >> 6));
            // time is in 64ths, so time squared carries 4096 in its scale. Shifting right by 13
            // divides by 8192, which applies the half in half of acceleration times time squared.
            this.setPosY(this.posY + (this.velY * time >> 6) + (netAccY * time * time >> 13));
        }
        return 0;
    }

    /**
     * Returns the time to depth z in hundredths of a step, scaled by 12. Non-ball kinds fly
     * straight, e.g. a gap of 1000 at velZ 100 gives 12000. Ball kinds use the first predicted
     * bounce, and velZ of zero gives 0.
     */
    protected final int timeToReach(final int z) {
        if (this.velZ == 0) {
            return 0;
        }
        if (this.kind != 6 && this.kind != 10) {
            return (z - this.posZ) * 100 * 12 / this.velZ;
        }
        // Row 0 seeds the chain, and fillProjections adds rows 1 and 2 for the next two bounces.
        // Those rows overwrite what computeReach left there.
        this.projections[0][0][0] = this.posX;
        this.projections[0][0][1] = this.posY;
        this.projections[0][0][2] = this.posZ;
        this.projections[0][1][0] = this.velX;
        this.projections[0][1][1] = this.velY;
        this.projections[0][1][2] = this.velZ;
        this.fillProjections(this.projections, 2);
        // A sign flip in bit 23 means the first bounce lands on the far side of z, so a single
        // straight segment from the current position is used instead of the two-leg sum.
        if ((this.projections[1][0][2] - z & 0x800000) == (this.velZ & 0x800000) || (z - this.projections[2][0][2] & 0x800000) == (this.velZ & 0x800000)) {
            return (z - this.posZ) * 100 * 12 / this.velZ;
        }
        // Two-leg time: the leg from the first bounce to z at the damped bounce velocity, plus the
        // leg from the start to the bounce at the initial velocity, both in hundredths of a tick
        // scaled by 12.
        final int time = (z - this.projections[1][0][2]) * 100 * 12 / this.projections[1][1][2] + (this.projections[1][0][2] - this.posZ) * 100 * 12 / this.projections[0][1][2];
        return time - 52;
    }

    /**
     * Rounds to the nearest whole unit, e.g. 1249 gives 12 and 1250 gives 13.
     */
    public final int roundedTimeTo(final int z) {
        return (this.timeToReach(z) + 50) / 100;
    }

    /**
     * Negative scales become 1, and any other value, including 0, is stored unchanged.
     */
    public final void setTimeScale(final int scale) {
        if (scale < 0) {
            this.timeScale = 1;
            return;
        }
        this.timeScale = scale;
    }

    /**
     * Starts the sprite at the path's start point at height 0. Each update of limitMotion then
     * checks whether the end point has been reached.
     */
    public final void setPath(final int fromX, final int fromZ, final int toX, final int toZ, final int ticks, final boolean loops) {
        this.hasPath = true;
        this.pathFromX = fromX;
        this.pathFromZ = fromZ;
        this.pathToX = toX;
        this.pathToZ = toZ;
        this.pathTicks = ticks;
        this.pathLoops = loops;
        this.setPosX(fromX);
        this.setPosY(0);
        this.setPosZ(fromZ);
        if (ticks != 0) {
            // Velocity covers the path from the start to the end point in ticks steps; integer
            // division drops any remainder, and zero steps leaves the sprite still.
            this.velX = (toX - fromX) / ticks;
            this.velZ = (toZ - fromZ) / ticks;
        }
        else {
            this.velX = 0;
            this.velZ = 0;
        }
        this.velY = 0;
    }

    public final void clearContacts() {
        for (int i = 0; i < 18; ++i) {
            this.contacts[i] = null;
        }
    }

    public final void setMask(final int sizeX, final int sizeY, final int planeMask) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.planeMask = planeMask;
    }

    /**
     * Advances one frame. The order is integrate, test contacts, bounce off the last contact,
     * clamp to the box bounds, limit motion, and reproject. Each stage reads the position the
     * previous stage left.
     */
    public void update() {
        final int stepsPerSecond = 4800 / this.timeScale;
        // prev is saved before integration, so every later test in this update sees the full
        // segment travelled in this step.
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.prevZ = this.posZ;
        // Resting flags are computed once from the state before the step, so an axis that starts a
        // step pinned stays frozen for all four substeps.
        final int resting = this.restingFlags();
        for (int i = 0; i < 4; ++i) {
            // An axis that is pinned against a bound, as reported by restingFlags, is not integrated,
            // so the sprite rests on the bound instead of creeping through it.
            if ((resting & 0xC) == 0x0) {
                // Each of the four substeps adds one stepsPerSecond-th of the acceleration and velocity; adding
                // stepsPerSecond/2 first rounds the division to nearest, e.g. stepsPerSecond 48 and acc 100 give (24+100)/48
                // = 2.
                this.velX += ((stepsPerSecond >>> 1) + this.accX) / stepsPerSecond;
                this.posX += ((stepsPerSecond >>> 1) + this.velX) / stepsPerSecond;
                // history has three rows, so only the first three of the four substeps are
                // recorded and drawSelf reads those rows back.
                if (i < this.history.length) {
                    this.history[i][0] = this.posX;
                }
            }
            if ((resting & 0x3) == 0x0) {
                // Vertical acceleration is accY plus the spin force minus a constant gravity of
                // 10000; the same term recurs in every prediction below and must stay in step.
                this.velY += ((stepsPerSecond >>> 1) + (this.accY + this.spinForce - 10000)) / stepsPerSecond;
                this.posY += ((stepsPerSecond >>> 1) + this.velY) / stepsPerSecond;
                if (i < this.history.length) {
                    this.history[i][1] = this.posY;
                }
            }
            if ((resting & 0x30) == 0x0) {
                this.velZ += ((stepsPerSecond >>> 1) + this.accZ) / stepsPerSecond;
                this.posZ += ((stepsPerSecond >>> 1) + this.velZ) / stepsPerSecond;
                if (i < this.history.length) {
                    this.history[i][2] = this.posZ;
                }
            }
        }
        // When several contacts overlap in one step, the last one in slot order supplies the
        // plane, mask and loss used for the single bounce below.
        int planePos = 0;
        int hitMask = -1;
        int loss = 0;
        for (int j = 0; j < 18; ++j) {
            final Sprite sprite;
            if ((sprite = this.contacts[j]) != null) {
                final int posX = sprite.posX;
                final int posY = sprite.posY;
                final int posZ = sprite.posZ;
                final int mask = sprite.planeMask;
                final int sizeX = sprite.sizeX;
                final int sizeY = sprite.sizeY;
                // The test runs both ways, so a hit counts if this sprite crosses the other's
                // plane or the other's step crosses this sprite's plane. hitPoint keeps whatever
                // the last call wrote.
                if (this.intersects(this.hitPoint, mask, posX, posY, posZ, sizeX, sizeY) || sprite.intersects(this.hitPoint, this.planeMask, this.posX, this.posY, this.posZ, this.sizeX, this.sizeY)) {
                    // When a contact's mask has several plane bits, the later assignments win: X
                    // over Y over Z.
                    if ((sprite.planeMask & 0x30) != 0x0) {
                        planePos = posZ;
                    }
                    if ((sprite.planeMask & 0x3) != 0x0) {
                        planePos = posY;
                    }
                    if ((sprite.planeMask & 0xC) != 0x0) {
                        planePos = posX;
                    }
                    hitMask = mask;
                    loss = sprite.bounceLoss;
                    // Both sprites are notified, so each one's hitCount rises by one per
                    // overlapping step.
                    this.notifyHit(sprite, this.hitPoint);
                    sprite.notifyHit(this, this.hitPoint);
                }
            }
        }
        // canBounce is false only until the first update finishes, so overlaps on the very first
        // frame never cause a bounce.
        if (hitMask >= 0 && this.canBounce) {
            this.bounceOff(hitMask, planePos, loss);
        }
        this.canBounce = true;
        // Bounds are checked after the contact bounce, so a position mirrored by bounceOff is
        // still clamped to the box.
        final int boundaryFlags = this.boundaryFlags();
        if (boundaryFlags != 0) {
            this.applyBounds(boundaryFlags);
            this.onBounce(boundaryFlags, this.hitX, this.hitY, this.hitZ);
        }
        // Only a moving sprite is checked, so a path sprite halted by limitMotion stays halted.
        if (this.velX != 0 || this.velY != 0 || this.velZ != 0) {
            this.limitMotion();
        }
        // Needed because update writes the position fields directly, bypassing the setters that
        // reproject.
        this.projectSelf();
        if (this.kind == 6 || this.kind == 10) {
            ++this.frames;
            this.recordTrail();
        }
    }

    final void projectSelf() {
        RaceGame.toScreenOffset(this.screenPos, this.posX, this.posY, this.posZ);
    }

    /**
     * Tests the step from prev to pos against the plane at the given point whose axis the mask
     * selects. Z is tried first, then Y, then X, and the first plane that is crossed or lain in
     * decides the result. A crossing is found when bit 23 of the offsets from the plane differs at
     * the two ends, which tracks the sign only while those offsets stay below 2^23 in size.
     */
    public final boolean intersects(final int[] out, final int mask, final int x, final int y, final int z, final int sizeX, final int sizeY) {
        if (mask == 0) {
            return false;
        }
        final int prevX = this.prevX;
        final int prevY = this.prevY;
        final int prevZ = this.prevZ;
        final int posX = this.posX;
        final int posY = this.posY;
        final int posZ = this.posZ;
        if ((mask & 0x30) != 0x0) {
            if ((prevZ - z & 0x800000) != (posZ - z & 0x800000) && posZ != prevZ && prevZ != z) {
                // Linear interpolation to the crossing, e.g. prev z 0, pos z 100 and plane z 40
                // with x going from 0 to 50 give crossX 20.
                final int crossX = prevX + (posX - prevX) * (z - prevZ) / (posZ - prevZ);
                final int crossY = prevY + (posY - prevY) * (z - prevZ) / (posZ - prevZ);
                if (out != null) {
                    out[0] = crossX;
                    out[1] = crossY;
                    out[2] = z;
                }
                // The crossing counts when it lies within half the other sprite's extents around
                // its position, with sizeY measured along the first in-plane axis and sizeX along
                // the second.
                return Math.abs(crossX - x) <= sizeY >>> 1 && Math.abs(crossY - y) <= sizeX >>> 1;
            }
            // A step that lies in the plane the whole time also counts, but writes nothing to out.
            if (prevZ == z && posZ == z) {
                return Math.abs(posX - x) <= sizeY >>> 1 && Math.abs(posY - y) <= sizeX >>> 1;
            }
        }
        if ((mask & 0x3) != 0x0) {
            if ((prevY - y & 0x800000) != (posY - y & 0x800000) && posY != prevY && prevY != y) {
                final int crossX = prevX + (posX - prevX) * (y - prevY) / (posY - prevY);
                final int crossZ = prevZ + (posZ - prevZ) * (y - prevY) / (posY - prevY);
                if (out != null) {
                    out[0] = crossX;
                    out[1] = y;
                    out[2] = crossZ;
                }
                return Math.abs(crossX - x) <= sizeY >>> 1 && Math.abs(crossZ - z) <= sizeX >>> 1;
            }
            if (prevY == y && posY == y) {
                return Math.abs(posX - x) <= sizeY >>> 1 && Math.abs(posZ - z) <= sizeX >>> 1;
            }
        }
        if ((mask & 0xC) != 0x0) {
            if ((prevX - x & 0x800000) != (posX - x & 0x800000) && posX != prevX && prevX != x) {
                final int crossZ = prevZ + (posZ - prevZ) * (x - prevX) / (posX - prevX);
                final int crossY = prevY + (posY - prevY) * (x - prevX) / (posX - prevX);
                if (out != null) {
                    out[0] = x;
                    out[1] = crossY;
                    out[2] = crossZ;
                }
                return Math.abs(crossZ - z) <= sizeY >>> 1 && Math.abs(crossY - y) <= sizeX >>> 1;
            }
            if (prevX == x && posX == x) {
                return Math.abs(posZ - z) <= sizeY >>> 1 && Math.abs(posY - y) <= sizeX >>> 1;
            }
        }
        return false;
    }

    /**
     * Called from update with the bound flags and the contact point from applyBounds. Ball kinds
     * count the bounce, inform the game, may lock the mark point and weaken spin, which also
     * recomputes damping.
     */
    protected void onBounce(final int flags, final int x, final int y, final int z) {
        if (this.kind == 6 || this.kind == 10) {
            ++this.bounceCount;
            this.game.onBallBounce(this, x, y, z);
            // bounceMarkX equal to -118850 means no point is locked, so only the first fast floor
            // touch fixes a point; the magnitude check needs at least 10000 in fixed point with 5
            // fraction bits.
            if ((flags & 0x2) != 0x0 && this.bounceMarkX == -118850 && magnitude(this.velX, this.velY, this.velZ, 5) >= 10000) {
                this.bounceMarkX = x;
                this.bounceMarkZ = z;
                // Restarts the mark animation from its first frame so drawShadow plays it from the
                // beginning.
                this.bounceMark.seek(0, false);
            }
            // Every bounce keeps 65 percent of the spin, e.g. 63 becomes 40.
            this.setSpin(this.spin * 65 / 100);
        }
    }

    /**
     * Non-ball sprites follow their path, and ball kinds hand over to RaceGame.checkNet after
     * every moving step.
     */
    protected void limitMotion() {
        if (this.kind != 6 && this.kind != 10) {
            // once the end point has been reached or passed, stop or run the path backwards
            if (this.hasPath && (this.prevX != this.posX && ((this.posX - this.pathToX & 0x800000) != (this.prevX - this.pathToX & 0x800000) || this.posX == this.pathToX || this.prevX == this.pathToX)
                    || this.prevZ != this.posZ && ((this.posZ - this.pathToZ & 0x800000) != (this.prevZ - this.pathToZ & 0x800000) || this.posZ == this.pathToZ || this.prevZ == this.pathToZ))) {
                if (!this.pathLoops) {
                    this.velX = 0;
                    this.velY = 0;
                    this.velZ = 0;
                    return;
                }
                // A looping path swaps its ends. setPath then moves the sprite onto the old end
                // point and recomputes the velocity in the opposite direction.
                this.setPath(this.pathToX, this.pathToZ, this.pathFromX, this.pathFromZ, this.pathTicks, this.pathLoops);
            }
            return;
        }
        RaceGame.checkNet();
    }

    /**
     * Only screen 36 resolves the hit through LevelScene, while the counter rises on every screen.
     */
    protected final void notifyHit(final Sprite sprite, final int[] point) {
        if (Engine.screenId == 36) {
            LevelScene.resolveHit(sprite, this, point);
        }
        ++this.hitCount;
    }

    public final void drawAnimation() {
        if (this.animation != null) {
            this.animation.step(this.screenPos[0], this.screenPos[1]);
        }
    }

    // bit mask of the bounds the sprite rests against and is pushed into
    private int restingFlags() {
        int flags = 0;
        if (this.posX == 0 && this.velX == 0 && this.accX <= 0) {
            flags |= 0x8;
        }
        if (this.posX == 18290 && this.velX == 0 && this.accX >= 0) {
            flags |= 0x4;
        }
        final int netAccY = this.accY + this.spinForce - 10000;
        if (this.posY == 0 && this.velY == 0 && netAccY <= 0) {
            flags |= 0x2;
        }
        if (this.posY == 10000 && this.velY == 0 && netAccY >= 0) {
            flags |= 0x1;
        }
        if (this.posZ == -2000 && this.velZ == 0 && this.accZ <= 0) {
            flags |= 0x20;
        }
        if (this.posZ == 36600 && this.velZ == 0 && this.accZ >= 0) {
            flags |= 0x10;
        }
        return flags;
    }

    /**
     * Reflects the position through the plane and reverses the matching velocity with the given
     * loss, recording the contact point in hitX, hitY and hitZ. A zero velocity on a selected axis
     * returns at once, which also skips any later axes in the mask.
     */
    public final void bounceOff(final int mask, final int plane, final int loss) {
        if ((mask & 0x3) != 0x0) {
            if (this.velY == 0) {
                return;
            }
            this.hitY = plane;
            // Ratio of the distance to the plane over the velocity, scaled by 1024. It moves the
            // other two hit coordinates by that much of their own velocities.
            final int fraction = (this.hitY - this.prevY << 10) / this.velY;
            this.hitX = this.prevX + (fraction * this.velX >> 10);
            this.hitZ = this.prevZ + (fraction * this.velZ >> 10);
            // Mirror through the plane, e.g. plane 0 and posY -30 give 30.
            this.posY = (plane << 1) - this.posY;
            // loss is a loss percentage, so 90 keeps a tenth of the speed and reverses it.
            this.velY = -this.velY * (100 - loss) / 100;
        }
        if ((mask & 0xC) != 0x0) {
            if (this.velX == 0) {
                return;
            }
            this.hitX = plane;
            final int fraction = (this.hitX - this.prevX << 10) / this.velX;
            this.hitY = this.prevY + (fraction * this.velY >> 10);
            this.hitZ = this.prevZ + (fraction * this.velZ >> 10);
            this.posX = (plane << 1) - this.posX;
            this.velX = -this.velX * (100 - loss) / 100;
        }
        if ((mask & 0x30) != 0x0) {
            if (this.velZ == 0) {
                return;
            }
            this.hitZ = plane;
            final int fraction = (this.hitZ - this.prevZ << 10) / this.velZ;
            this.hitY = this.prevY + (fraction * this.velY >> 10);
            this.hitX = this.prevX + (fraction * this.velX >> 10);
            this.posZ = (plane << 1) - this.posZ;
            this.velZ = -this.velZ * (100 - loss) / 100;
        }
    }

    /**
     * Handles every crossed bound in one call. The floor is handled inline: it restores the
     * previous height instead of mirroring and damps all three velocity components, while the
     * walls and ceiling use bounceOff.
     */
    private void applyBounds(final int flags) {
        if (flags == 0) {
            return;
        }
        if ((flags & 0x1) != 0x0) {
            this.bounceOff(1, 10000, RaceGame.surfaceDampY + this.dampY);
        }
        if ((flags & 0x2) != 0x0) {
            // A zero vertical velocity returns here, which skips the wall bounds and the
            // adjustments below for this step.
            if (this.velY == 0) {
                return;
            }
            this.hitY = 0;
            // The floor contact point is interpolated in thousandths rather than the 1024 scale
            // used by bounceOff.
            final int fraction = (this.hitY - this.prevY) * 1000 / this.velY;
            this.hitX = this.prevX + fraction * this.velX / 1000;
            this.hitZ = this.prevZ + fraction * this.velZ / 1000;
            this.posY = this.prevY;
            // These are the same losses applyDamping uses, so predicted bounces match simulated
            // ones.
            final int lossX = RaceGame.surfaceDampX + this.dampX;
            final int lossY = RaceGame.surfaceDampY + this.dampY;
            final int lossZ = RaceGame.surfaceDampZ + this.dampZ;
            this.velY = -this.velY * (100 - lossY) / 100;
            this.velX = this.velX * (100 - lossX) / 100;
            this.velZ = this.velZ * (100 - lossZ) / 100;
        }
        if ((flags & 0x4) != 0x0) {
            // Walls take a fixed 90 percent loss regardless of surface, so a tenth of the speed
            // returns.
            this.bounceOff(4, 18290, 90);
        }
        if ((flags & 0x8) != 0x0) {
            this.bounceOff(8, 0, 90);
        }
        if ((flags & 0x10) != 0x0) {
            this.bounceOff(16, 36600, 90);
        }
        if ((flags & 0x20) != 0x0) {
            this.bounceOff(32, -2000, 90);
        }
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
        int flags = 0;
        if (this.posX < 0 && this.prevX > 0) {
            flags |= 0x8;
        }
        if (this.posX > 18290 && this.prevX < 18290) {
            flags |= 0x4;
        }
        // The floor also counts when either end of a moving step sits exactly at height 0, so
        // landing exactly on the floor still triggers a bounce.
        if ((this.posY < 0 && this.prevY > 0) || ((this.posY == 0 || this.prevY == 0) && this.velY != 0)) {
            flags |= 0x2;
        }
        if (this.posY > 10000 && this.prevY < 10000) {
            flags |= 0x1;
        }
        if (this.posZ < -2000 && this.prevZ > -2000) {
            flags |= 0x20;
        }
        if (this.posZ > 36600 && this.prevZ < 36600) {
            flags |= 0x10;
        }
        return flags;
    }

    /**
     * The bounce mark cursor picks its item from the current surface, five items per surface. The
     * mark starts unset.
     */
    private void initBall() {
        final int item = 5 + 5 * RaceGame.surface;
        this.reachPoints = new int[14][2];
        this.bounceMark = new ItemCursor(RaceGame.arrowSheet, item, -1);
        this.bounceMarkX = -118850;
        this.bounceMarkZ = -118850;
        this.landMark = 0;
    }

    private void initScratch() {
        this.tmpVec3 = new int[3];
        this.tmpVec2 = new int[3];
        this.tmpVec = new int[3];
        // Five rows are enough for the two bounces used by timeToReach and the three used by
        // computeReach.
        this.projections = new int[5][2][3];
        this.rangeBuf = new int[2];
    }

    /**
     * Draws the landing marker only while the sprite still moves towards a landing depth that lies
     * beyond 18300 in its direction of travel. Otherwise the marker is cleared and not drawn.
     */
    public final void drawLanding() {
        if (this.landX == -118850) {
            return;
        }
        final int[] scratch = Engine.scratchA;
        if ((this.velZ <= 0 || this.posZ >= this.landZ || this.landZ <= 18300) && (this.velZ >= 0 || this.posZ <= this.landZ || this.landZ >= 18300)) {
            this.landX = -118850;
            this.landZ = -118850;
            this.landMark = 0;
            return;
        }
        // The marker is drawn at floor height under the landing point.
        RaceGame.toScreenOffset(scratch, this.landX, 0, this.landZ);
        RaceGame.arrowSheet.drawFrame(Engine.graphics, 37, this.landMark - 1, scratch[0], scratch[1]);
    }

    /**
     * Predicts bounce rows from the current state, then for every REACH_TABLE row stores the x and
     * z where the ball passes that row's height, ready for reachAt.
     */
    public final void computeReach() {
        int maxBounce = 0;
        for (int i = 0; i < Sprite.REACH_TABLE.length; ++i) {
            maxBounce = Math.max(Sprite.REACH_TABLE[i][1], maxBounce);
        }
        int[][][] projections = this.projections;
        if (projections.length < maxBounce + 2) {
            // A larger array is made locally only when the table needs more rows, and it is not
            // stored on the sprite.
            projections = new int[maxBounce + 2][2][3];
        }
        projections[0][0][0] = this.posX;
        projections[0][0][1] = this.posY;
        projections[0][0][2] = this.posZ;
        projections[0][1][0] = this.velX;
        projections[0][1][1] = this.velY;
        projections[0][1][2] = this.velZ;
        this.fillProjections(projections, maxBounce + 2);
        for (int j = 0; j < Sprite.REACH_TABLE.length; ++j) {
            // A selector of 0 takes the earlier root on the leg after the indexed bounce, and 1
            // takes the later root on the indexed leg. e.g. {1600, 0, 0} uses leg 1 with the
            // earlier time to height 1600.
            final int leg = Sprite.REACH_TABLE[j][1] + ((Sprite.REACH_TABLE[j][2] == 0) ? 1 : 0);
            final int root = (Sprite.REACH_TABLE[j][2] == 0) ? 0 : 1;
            final int[] roots;
            // No real root, or a root before the start of the leg, marks the row as unreachable.
            if ((roots = this.solveRange(projections[leg][1][1], projections[leg][0][1], Sprite.REACH_TABLE[j][0])) == null || roots[root] < 0) {
                this.reachPoints[j][0] = -118850;
                this.reachPoints[j][1] = -118850;
            }
            else {
                this.predictPos(this.tmpVec, projections[leg][1], projections[leg][0], roots[root]);
                this.reachPoints[j][0] = this.tmpVec[0];
                this.reachPoints[j][1] = this.tmpVec[2];
            }
        }
    }

    /**
     * Ballistic position after time, in fiftieths, from the given position and velocity. X and Z
     * move linearly and only Y feels gravity plus spin force.
     */
    private void predictPos(final int[] out, final int[] vel, final int[] pos, final int time) {
        final int netAccY = this.accY + this.spinForce - 10000;
        out[0] = pos[0] + vel[0] * time / 50;
        // Time time is in 1/50 ticks, so the gravity term netAccY*time*time/5000 is half of acceleration times
        // (time/50) squared.
        out[1] = pos[1] + vel[1] * time / 50 + netAccY * time * time / 5000;
        out[2] = pos[2] + vel[2] * time / 50;
    }

    /**
     * Only the vertical velocity changes with time, in the same fiftieths as predictPos.
     */
    private void predictVel(final int[] out, final int[] vel, final int time) {
        final int netAccY = this.accY + this.spinForce - 10000;
        out[0] = vel[0];
        out[1] = vel[1] + netAccY * time / 50;
        out[2] = vel[2];
    }

    /**
     * Simulates a floor bounce on a predicted velocity, reversing Y with the same losses as the
     * floor branch of applyBounds.
     */
    private void applyDamping(final int[] out, final int[] vel) {
        final int lossX = RaceGame.surfaceDampX + this.dampX;
        final int lossY = RaceGame.surfaceDampY + this.dampY;
        final int lossZ = RaceGame.surfaceDampZ + this.dampZ;
        out[0] = vel[0] * (100 - lossX) / 100;
        out[1] = -vel[1] * (100 - lossY) / 100;
        out[2] = vel[2] * (100 - lossZ) / 100;
    }

    /**
     * Returns in out a range of flight times, in thousandths, for which a parabola from the
     * current position to target stays at or above a required height at depth 18300. It returns -1
     * when no positive squared speed exists.
     */
    private int netWindow(final int[] out, final int[] target, final int minNetY) {
        final long dx = target[0] - this.posX;
        final long dy = target[1] - this.posY;
        final long dz = target[2] - this.posZ;
        // X where the straight line from the current position to target reaches depth 18300.
        final int netX = (int)((target[2] * this.posX - this.posZ * target[0]) / dz + dx * 18300L / dz);
        final int startDist = Engine.integerSqrt((long)this.posX * this.posX + (long)this.posZ * this.posZ, 12);
        // Horizontal distance from the origin to the point at depth 18300, since 334890000 is
        // 18300 squared.
        final int netDist = Engine.integerSqrt(netX * netX + 334890000, 12);
        final int targetDist = Engine.integerSqrt(target[0] * target[0] + target[2] * target[2], 12);
        // Height of the straight line at depth 18300, interpolated by horizontal distance from the
        // origin.
        final int lineNetY = target[1] + (targetDist - netDist) * (this.posY - target[1]) / (targetDist - startDist) + 0;
        final long netRise = Math.max(lineNetY, minNetY) - this.posY;
        final long netDz = 18300 - this.posZ;
        final long denom = netRise * dz - dy * netDz;
        final long numer = (this.accY + this.spinForce - 10000) * dz * netDz * (netDz - dz);
        if ((denom <= 0L && numer >= 0L) || (denom >= 0L && numer <= 0L)) {
            return -1;
        }
        // Z speed at which the parabola through start and target rises exactly netRise at depth
        // 18300. Eliminating the vertical speed from the two height equations gives speed squared
        // equal to numer over twice denom.
        final int speedZ = Engine.integerSqrt(numer / (2L * denom), 12);
        out[0] = -1;
        out[1] = -1;
        // The sign of dz times denom decides whether times up to the exact-clearance time or times
        // from it onwards keep the required height.
        if (dz * denom < 0L) {
            out[1] = (int)(1000L * Math.abs(dz) / speedZ);
            out[0] = 0;
        }
        else {
            out[1] = Integer.MAX_VALUE;
            out[0] = (int)(1000L * Math.abs(dz) / speedZ);
        }
        return 0;
    }

    /**
     * Finds the two flight times to target for a launch of the given total speed, from the
     * quadratic in time squared. Each root is 50 times a flight time, and multiplying by 20 gives
     * thousandths like netWindow.
     */
    private int solveTime(final int[] out, final int speed, final int[] target) {
        final long dx = target[0] - this.posX;
        final long dy = target[1] - this.posY;
        final long dz = target[2] - this.posZ;
        final long distSq = dx * dx + dy * dy + dz * dz;
        final int netAccY = this.accY + this.spinForce - 10000;
        long disc;
        // A negative discriminant is clamped to zero, so both times coincide at the single closest
        // solution.
        if ((disc = (dy + (long)speed * speed / netAccY) * (dy + (long)speed * speed / netAccY) - distSq) < 0L) {
            disc = 0L;
        }
        final long center = 5000L * ((long)speed * speed + dy * netAccY) / (netAccY * netAccY);
        final long spread = -5000L * Engine.integerSqrt(disc, 12) / netAccY;
        out[0] = -1;
        out[1] = -1;
        if (center - spread < 0L) {
            return -1;
        }
        if (center + spread < 0L) {
            return -1;
        }
        out[1] = 20 * Engine.integerSqrt(center + spread, 12);
        out[0] = 20 * Engine.integerSqrt(center - spread, 12);
        return 0;
    }

    /**
     * Uses the vertical speed that peaks at apexY, then returns the later time, in fiftieths, at
     * which that arc reaches the target height. A peak below the current height gives -1.
     */
    private int timeToY(final int[] target, final int apexY) {
        if (apexY < this.posY) {
            return -1;
        }
        final long velYSq = 2L * (this.posY - apexY) * (this.accY + this.spinForce - 10000);
        return this.solveRange(Engine.integerSqrt(velYSq, 12), this.posY, target[1])[1];
    }

    /**
     * Sets out to the launch velocity that reaches target in the time given by the apex height.
     * Dividing by time in thousandths, the Y term subtracts half the acceleration times the time.
     * Returns -1 if no time exists.
     */
    public final int velocityTo(final int[] out, final int[] target, final int apexY) {
        final int time = this.timeToY(target, apexY) * 20;
        if (time < 0) {
            return -1;
        }
        out[0] = (int)((target[0] - this.posX) * 1000L / time);
        out[1] = (int)((target[1] - this.posY) * 1000L / time - (this.accY + this.spinForce - 10000) * time / 2000);
        out[2] = (int)((target[2] - this.posZ) * 1000L / time);
        // out[3] is the time to reach Z 18300 at the new Z velocity; a zero Z velocity divides by
        // zero.
        out[3] = Math.abs((this.posZ - 18300) * 1000 / out[2]);
        return 0;
    }

    /**
     * Like velocityTo, but succeeds only when that flight time also lies inside the height window
     * from netWindow.
     */
    public final int solveInterval(final int[] out, final int apexY, final int[] target, final int minNetY) {
        final int time = this.timeToY(target, apexY) * 20;
        if (time < 0) {
            return -1;
        }
        if (this.netWindow(this.rangeBuf, target, minNetY) < 0) {
            return -1;
        }
        if (time < this.rangeBuf[0] || time > this.rangeBuf[1]) {
            return -1;
        }
        out[0] = (int)((target[0] - this.posX) * 1000L / time);
        out[1] = (int)((target[1] - this.posY) * 1000L / time - (this.accY + this.spinForce - 10000) * time / 2000);
        out[2] = (int)((target[2] - this.posZ) * 1000L / time);
        out[3] = Math.abs((this.posZ - 18300) * 1000 / out[2]);
        return 0;
    }

    /**
     * Intersects the times reachable at the given speed with the height window and launches at the
     * earliest time both allow. A failed window is treated as no restriction.
     */
    public final int solveIntervalBoth(final int[] out, final int[] target, final int speed, final int minNetY) {
        final long dx = target[0] - this.posX;
        final long dy = target[1] - this.posY;
        final long dz = target[2] - this.posZ;
        if (this.solveTime(this.rangeBuf, speed, target) < 0) {
            return -1;
        }
        // Copied before netWindow reuses rangeBuf.
        final int speedEnd = this.rangeBuf[1];
        final int speedStart = this.rangeBuf[0];
        int netEnd;
        int netStart;
        if (this.netWindow(this.rangeBuf, target, minNetY) < 0) {
            netEnd = Integer.MAX_VALUE;
            netStart = -1;
        }
        else {
            netEnd = this.rangeBuf[1];
            netStart = this.rangeBuf[0];
        }
        if (speedStart > netEnd || speedEnd < netStart) {
            return -1;
        }
        // A window that starts at zero, from netWindow's upper-bound branch, yields no velocity.
        if (netStart != 0) {
            final int time = Math.max(speedStart, netStart);
            out[0] = (int)(dx * 1000L / time);
            out[1] = (int)(dy * 1000L / time - (this.accY + this.spinForce - 10000) * time / 2000);
            out[2] = (int)(dz * 1000L / time);
            out[3] = Math.abs((this.posZ - 18300) * 1000 / out[2]);
            return 0;
        }
        return -1;
    }

    /**
     * Sets this sprite's velocity so it reaches target in time thousandths, using the shared
     * Engine scratch arrays.
     */
    public final int velocityFor(final int[] target, final int time) {
        final int[] scratch = Engine.scratchA;
        final int[] start = Engine.scratchB;
        start[0] = this.posX;
        start[1] = this.posY;
        start[2] = this.posZ;
        final int result = this.computeVelocity(scratch, start, target, time);
        this.velX = scratch[0];
        this.velY = scratch[1];
        this.velZ = scratch[2];
        return result;
    }

    /**
     * Velocity is displacement times 1000 over time, e.g. a Z gap of 5000 over time 1000 gives
     * 5000. Y subtracts half the acceleration times the time so gravity is cancelled on arrival.
     */
    private int computeVelocity(final int[] out, final int[] from, final int[] to, final int time) {
        if (time <= 0) {
            return -1;
        }
        out[0] = (to[0] - from[0]) * 1000 / time;
        out[1] = (to[1] - from[1]) * 1000 / time - (this.accY + this.spinForce - 10000) * time / 2000;
        out[2] = (to[2] - from[2]) * 1000 / time;
        return 0;
    }

    // roots of the vertical motion equation, sorted into rangeBuf
    private int[] solveRange(final int vy, final int fromY, final int toY) {
        // Roots come from the quadratic in time with velocity vy, start fromY and target height toY;
        // both are returned in ascending order in the shared rangeBuf, which later calls
        // overwrite.
        final int vOverG = vy * 100 / (this.accY + this.spinForce - 10000);
        // Scaled by 100 over the acceleration, the discriminant equals 10000 over acceleration
        // squared times (vy squared plus twice the acceleration times the rise). The halved roots
        // below are therefore 50 times the real times, the fiftieths that predictPos and
        // predictVel divide by.
        final long disc = (long)vOverG * vOverG + 2L * (toY - fromY) * 100L * 100L / (this.accY + this.spinForce - 10000);
        if (disc < 0L) {
            return null;
        }
        final int rootDisc = Engine.integerSqrt(disc, 12);
        final int rootA = rootDisc - vOverG >> 1;
        final int rootB = -rootDisc - vOverG >> 1;
        final int min = Math.min(rootA, rootB);
        final int max = Math.max(rootB, rootA);
        this.rangeBuf[0] = min;
        this.rangeBuf[1] = max;
        return this.rangeBuf;
    }

    /**
     * Keeps an existing buffer and restarts writing at slot 0.
     */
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

    /**
     * Adds one point per call. Because the index stays even, index plus 1 always stays inside the
     * 20-int ring.
     */
    final void recordTrail() {
        if (this.trailIndex < 0 || this.trail == null) {
            return;
        }
        final int index = this.trailIndex % 20;
        this.trail[index] = this.screenPos[0] + RaceGame.cameraX;
        this.trail[index + 1] = this.screenPos[1] + RaceGame.cameraY;
        this.trailIndex += 2;
    }

    /**
     * Draws stored points oldest first, converting each back through the current camera. Each step
     * draws the point before the current entry, so the newest point is never drawn, and only mode
     * 1 draws at all.
     */
    final void drawTrail(final int mode) {
        if (this.trailIndex <= 0 || this.trail == null) {
            return;
        }
        final int newest = (this.trailIndex - 2) % 20;
        int wrapped;
        if ((this.trailIndex - 2) / 20 != 0) {
            wrapped = 1;
        }
        else {
            wrapped = 0;
        }
        // With the ring unwrapped and only the first slot written, there is nothing to draw.
        if (((wrapped != 0) ? 20 : newest) == 0) {
            return;
        }
        // After wrapping, the oldest point sits just past the newest, and a newest of 18 wraps to
        // slot 0.
        final int start = (wrapped != 0) ? (newest + 2) : 0;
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
        if (wrapped != 0) {
            for (int i = newest + 2; i < 20; i += 2) {
                final int lastX = x;
                final int lastY = y;
                x = this.trail[i] - RaceGame.cameraX;
                y = this.trail[i + 1] - RaceGame.cameraY;
                if (mode == 1) {
                    RaceGame.arrowSheet.drawFrame(Engine.graphics, 6, 0, lastX, lastY);
                }
            }
        }
        for (int j = 0; j <= newest; j += 2) {
            final int lastX = x;
            final int lastY = y;
            x = this.trail[j] - RaceGame.cameraX;
            y = this.trail[j + 1] - RaceGame.cameraY;
            if (mode == 1) {
                RaceGame.arrowSheet.drawFrame(Engine.graphics, 6, 0, lastX, lastY);
            }
        }
    }

    /**
     * Writes rows 1 to count from the row before each one: the later time to height 0 gives the
     * landing. The landing velocity, damped for the bounce, becomes the row's velocity and the
     * landing position its position. rows must have count plus 1 rows with row 0 filled.
     */
    private void fillProjections(final int[][][] rows, final int count) {
        for (int i = 1; i < count + 1; ++i) {
            final int time = this.solveRange(rows[i - 1][1][1], rows[i - 1][0][1], 0)[1];
            this.predictVel(this.tmpVec2, rows[i - 1][1], time);
            this.applyDamping(this.tmpVec3, this.tmpVec2);
            rows[i][1][0] = this.tmpVec3[0];
            rows[i][1][1] = this.tmpVec3[1];
            rows[i][1][2] = this.tmpVec3[2];
            this.predictPos(this.tmpVec, rows[i - 1][1], rows[i - 1][0], time);
            rows[i][0][0] = this.tmpVec[0];
            rows[i][0][1] = this.tmpVec[1];
            rows[i][0][2] = this.tmpVec[2];
        }
    }

    /**
     * Predicts x and y where a launch with vel reaches depth 18300, with time in hundredths, so
     * half the acceleration times time squared divides by 20000. out[2] is set to 18300 even when
     * vel[2] is 0 and the method returns -1.
     */
    public final int projectAhead(final int[] out, final int[] vel) {
        out[2] = 18300;
        if (vel[2] == 0) {
            return -1;
        }
        final int time = Math.abs((out[2] - this.posZ) * 100 / vel[2]);
        final int netAccY = this.accY + this.spinForce - 10000;
        out[0] = this.posX + vel[0] * time / 100;
        out[1] = this.posY + vel[1] * time / 100 + netAccY * time * time / 20000;
        return 0;
    }

    /**
     * Extends the line through reach rows 13 and 4, both zero-height rows, to give the x at depth
     * z.
     */
    public final int reachAt(final int z) {
        return (int)(this.reachPoints[this.reachPoints.length - 1][0] + (z - (long)this.reachPoints[this.reachPoints.length - 1][1]) * (this.reachPoints[4][0] - this.reachPoints[this.reachPoints.length - 1][0]) / (this.reachPoints[4][1] - this.reachPoints[this.reachPoints.length - 1][1]));
    }

    /**
     * Vector length through Engine.integerSqrt with the given precision argument.
     */
    public static int magnitude(final long x, final long y, final long z, final int precision) {
        return Engine.integerSqrt(x * x + y * y + z * z, precision);
    }

    /**
     * mark is one above the frame drawLanding draws, so the call that stores a position should
     * pass the wanted frame plus 1.
     */
    public final void setLanding(final int x, final int z, final int mark) {
        this.landX = x;
        this.landZ = z;
        this.landMark = mark;
    }

    public final void clearBounceMark() {
        this.bounceMarkX = -118850;
        this.bounceMarkZ = -118850;
    }

    /**
     * Draws the shadow at floor height under the sprite, with the frame offset by surface. It then
     * plays the bounce mark until its cursor returns -1, which clears it.
     */
    public final void drawShadow() {
        final int[] scratch = Engine.scratchA;
        RaceGame.toScreenOffset(scratch, this.posX, 0, this.posZ);
        RaceGame.arrowSheet.drawFrame(Engine.graphics, 1 + 8 * RaceGame.surface, 0, scratch[0], scratch[1]);
        if (this.bounceMarkX != -118850) {
            RaceGame.toScreenOffset(scratch, this.bounceMarkX, 0, this.bounceMarkZ);
            if (this.bounceMark.step(scratch[0], scratch[1]) == -1) {
                this.clearBounceMark();
            }
        }
    }

    static {
        REACH_TABLE = new int[][] { { 3000, 0, 1 }, { 2200, 0, 1 }, { 1600, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 0 }, { 1600, 0, 0 }, { 2200, 0, 0 }, { 3000, 0, 0 }, { 3000, 1, 1 }, { 2200, 1, 1 }, { 1600, 1, 1 }, { 0, 1, 1 }, { 0, 1, 1 } };
    }

    /**
     * While moving with a speed class, draws up to three trailing images from history with frames
     * stepped per row, reversing row order for negative velZ. It then draws the body at screenPos.
     */
    public void drawSelf() {
        if ((this.prevX != this.posX || this.prevY != this.posY || this.prevZ != this.posZ) && this.speedClass > 0) {
            int baseFrame = 2;
            if (this.speedClass == 2) {
                baseFrame = 6;
            }
            final int[] scratch = Engine.scratchA;
            for (int i = 0; i <= 3; ++i) {
                int row = i;
                if (this.velZ < 0) {
                    row = 3 - i;
                }
                // history has only three rows, so row index 3 is skipped.
                if (row != 3) {
                    RaceGame.toScreenOffset(scratch, this.history[row][0], this.history[row][1], this.history[row][2]);
                    RaceGame.arrowSheet.drawFrame(Engine.graphics, baseFrame + 2 - row + 8 * RaceGame.surface, 0, scratch[0], scratch[1]);
                }
            }
        }
        RaceGame.arrowSheet.drawFrame(Engine.graphics, 0, 0, this.screenPos[0], this.screenPos[1]);
    }
}
