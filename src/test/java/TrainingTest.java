import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Training (main menu row 5): each of the five drills is started from the mode and level choosers,
 * played by keys to its result, and left with the right soft key, which saves record 7 + mode.
 * One boot for all; each test starts and ends on the mode chooser (screen 30).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {

    @BeforeClass
    public static void toModeChooser() {
        Phone.toMainMenu();
        enterTraining();
    }

    /** Serve practice: serve every ball by keys (5 to toss, then an aim key) until none is left. */
    @Test
    public void a_servePractice() throws Exception {
        startLevel(0, 0);
        long end = System.currentTimeMillis() + 120000;
        while (LevelScene.state != 3 && System.currentTimeMillis() < end) {
            boolean ballAway = Engine.indexOf(RaceGame.sprites, RaceGame.ballSprite, 0) >= 0;
            if (LevelScene.state == 0 && !ballAway && RaceGame.playerRacer.state == 1) {
                Phone.press('5');
                Phone.sleep(200);
                // From the right of the centre mark 3 aims at the T; from the left, 1 does.
                Phone.hold(RaceGame.playerRacer.serveRight ? '3' : '1', 300);
            }
            Phone.sleep(100);
        }
        leaveResultAndCheckRecord(0);
    }

    /** Hold the line: nothing is hit back, so a unit reaches the net and the drill is lost. */
    @Test
    public void b_holdTheLineLost() throws Exception {
        startLevel(1, 0);
        waitForResult(150000);
        assertEquals(0, leaveResultAndCheckRecord(1));
    }

    /** Moving targets: the aim key 1 is held while a ball comes, so the racer runs to it and swings. */
    @Test
    public void c_movingTargets() throws Exception {
        startLevel(2, 0);
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        long end = System.currentTimeMillis() + 120000;
        while (LevelScene.state != 3 && System.currentTimeMillis() < end) {
            Racer racer = RaceGame.playerRacer;
            boolean incoming = LevelScene.state == 0 && racer.state == 6 && racer.strokePhase != 0;
            if (incoming && (Engine.keysHeld & 2) == 0) {
                keys.keyPressed('1');
            } else if (!incoming && (Engine.keysHeld & 2) != 0) {
                keys.keyReleased('1');
            }
            Phone.sleep(20);
        }
        keys.keyReleased('1');
        leaveResultAndCheckRecord(2);
    }

    /**
     * Footwork: the racer is steered by keys through the checkpoints in order and back to the goal;
     * the win unlocks level 2, confirm plays it, and after leaving to the main menu and coming
     * back the unlock and the best time are still there while level 3 stays locked.
     */
    @Test
    public void d_footworkWinUnlocksTheNextLevel() throws Exception {
        startLevel(3, 0);
        steerThroughCheckpoints(60000);
        assertEquals(3, LevelScene.state);
        Phone.sleep(1000);
        int best = LevelScene.bestScores[0];
        assertTrue("the time is the best score: " + best + ", " + LevelScene.finalScore,
                best > 0 && best == LevelScene.finalScore);
        Phone.press(Phone.LEFT_SOFT); // next level
        waitUntil(() -> Engine.screenId == 36 && LevelScene.currentLevel == 1, 30000);
        waitForPlay();
        assertEquals(1, LevelScene.unlockedLevel);
        byte[] record = Phone.record(10);
        assertEquals(best / 10, Engine.readShort(record, 0));
        assertEquals(1, record[10]);
        // Pause, quit the drill: back to the main menu.
        Phone.press(Phone.LEFT_SOFT);
        waitUntil(() -> LevelScene.state == 2, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(7, 30000);
        // Come back: level 2 is open, levels 3 to 5 are skipped, the best time is kept.
        enterTraining();
        pressTimes(Phone.DOWN, 3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(32, 5000);
        assertEquals(1, LevelScene.unlockedLevel);
        assertEquals(best / 10 * 10, LevelScene.bestScores[0]);
        Phone.press(Phone.DOWN);
        assertEquals(1, Engine.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals("locked levels are skipped", 0, Engine.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(30, 5000);
    }

    /** Net volleys: paused and resumed once (the ball stays put meanwhile), then lost without a hit. */
    @Test
    public void e_netVolleysPauseAndLose() throws Exception {
        startLevel(4, 0);
        waitUntil(() -> Engine.indexOf(RaceGame.sprites, RaceGame.ballSprite, 0) >= 0
                && RaceGame.ballSprite.velZ != 0, 10000);
        Phone.press(Phone.LEFT_SOFT);
        waitUntil(() -> LevelScene.state == 2, 5000);
        int z = RaceGame.ballSprite.posZ;
        Phone.sleep(1000);
        assertEquals("the ball stands still while paused", z, RaceGame.ballSprite.posZ);
        Phone.press(Phone.RIGHT_SOFT); // back = resume
        waitUntil(() -> LevelScene.state == 0, 5000);
        waitUntil(() -> RaceGame.ballSprite.posZ != z, 5000);
        waitForResult(120000);
        assertEquals(0, leaveResultAndCheckRecord(4));
    }

    // ---- helpers ----

    private static void enterTraining() {
        Phone.choose(5);
        Phone.waitForScreen(30, 10000);
    }

    /** From the mode chooser: picks the mode and level, declines the instructions, waits for play. */
    private static void startLevel(int mode, int level) {
        Phone.waitForScreen(30, 10000);
        for (int i = 0; i < 5 && Engine.selectedIndex != mode; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(32, 5000);
        pressTimes(Phone.DOWN, level);
        Phone.press(Phone.LEFT_SOFT);
        waitUntil(() -> Engine.screenId == 36 && LevelScene.state == 2, 30000);
        assertEquals(mode, LevelScene.gameMode);
        if (level == 0) {
            Phone.press(Phone.RIGHT_SOFT); // no instructions
        }
        waitForPlay();
    }

    /** The level number is shown (state 2) before play starts (state 0). */
    private static void waitForPlay() {
        Phone.sleep(500);
        waitUntil(() -> LevelScene.state == 0, 10000);
        Phone.sleep(1500);
        waitUntil(() -> LevelScene.state == 0, 10000);
    }

    private static void waitForResult(long millis) {
        waitUntil(() -> LevelScene.state == 3, millis);
    }

    /** Right soft key on the result: back to the mode chooser; the record holds the best score. */
    private static int leaveResultAndCheckRecord(int mode) throws Exception {
        assertEquals(3, LevelScene.state);
        Phone.sleep(1500);
        int best = LevelScene.bestScores[0];
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(30, 30000);
        byte[] record = Phone.record(7 + mode);
        assertEquals(11, record.length);
        assertEquals(best / 10, Engine.readShort(record, 0));
        assertEquals(LevelScene.savedUnlocks[mode], record[10]);
        if (LevelScene.savedUnlocks[mode] == 1) {
            assertTrue("a win keeps its score", best > 0 && best >= LevelScene.finalScore);
        }
        return LevelScene.savedUnlocks[mode];
    }

    /** Steers with the eight direction digits toward the next checkpoint, then the goal. */
    static void steerThroughCheckpoints(long millis) throws Exception {
        java.lang.reflect.Field path = LevelScene.class.getDeclaredField("pathSprites");
        path.setAccessible(true);
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        char[][] grid = {{'1', '2', '3'}, {'4', 0, '6'}, {'7', '8', '9'}};
        int held = 0;
        long end = System.currentTimeMillis() + millis;
        while (LevelScene.state != 3 && System.currentTimeMillis() < end) {
            Sprite target = null;
            for (Sprite s : (Sprite[]) path.get(null)) {
                if (s != null) {
                    target = s;
                    break;
                }
            }
            if (target == null) {
                for (Sprite s : RaceGame.sprites) {
                    if (s != null && s.kind == 14) {
                        target = s;
                    }
                }
            }
            int key = 0;
            if (target != null && LevelScene.state == 0) {
                Racer r = RaceGame.playerRacer;
                int dx = target.posX - r.posX;
                int dz = target.posZ - r.posZ;
                key = grid[Math.abs(dz) < 200 ? 1 : dz > 0 ? 2 : 0][Math.abs(dx) < 200 ? 1 : dx > 0 ? 2 : 0];
            }
            // A checkpoint touched out of turn clears the keys, so a held key is pressed again.
            if (key != held || key != 0 && Engine.keysHeld == 0) {
                if (held != 0) {
                    keys.keyReleased(held);
                }
                if (key != 0) {
                    keys.keyPressed(key);
                }
                held = key;
            }
            Phone.sleep(40);
        }
        if (held != 0) {
            keys.keyReleased(held);
        }
    }

    private static void pressTimes(int key, int times) {
        for (int i = 0; i < times; i++) {
            Phone.press(key);
        }
    }

    private interface Condition {
        boolean holds();
    }

    private static void waitUntil(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + Engine.screenId + ", training state "
                        + LevelScene.state);
            }
            Phone.sleep(50);
        }
    }
}
