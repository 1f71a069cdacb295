import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quick match from the main menu (row 0) against the computer, with the options of record 1 set to
 * the shortest match (2 games, 1 set): the intro of both players ends by itself, the pause menu
 * opens and resumes, then the match is played (the player only serves) to the stats screen and the
 * standings, where the right soft key returns to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickMatchTest {

    @BeforeClass
    public static void startQuickMatch() throws Exception {
        Phone.boot();
        Phone.waitForScreen(3, 60000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4, 10000);
        // Record 1, read when the title is left: 3 matches played (no tutorial offer), sound off,
        // 2 games per set (gameSettings[1] 0), 1 set (gameSettings[2] 0), difficulty 0, units 0.
        RecordStore store = RecordStore.openRecordStore("_tennis", false);
        store.setRecord(1, new byte[] {3, 0, 1, 0, 0, 0, 0}, 0, 7);
        store.closeRecordStore();
        Phone.press('5');
        Phone.waitForScreen(7, 10000);
        assertEquals(0, Engine.gameSettings[1]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(11, 60000);
    }

    /** A private static field of RaceGame. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = RaceGame.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Skips the intro and the pauses, answers the prompts (no tutorial), and serves in the player's
     * turn: toss, aim at 5.
     */
    static void play() {
        if (RaceGame.screenMode == 11) {
            Phone.press(Phone.RIGHT_SOFT); // "first time on court?": no
        } else if ((Integer) field("softKeyRight") == 8) {
            Phone.press(Phone.RIGHT_SOFT); // skip the intro or the pause after a point
        } else if (field("dialogText") != null && (Integer) field("softKeyLeft") == 1) {
            // Once: the prompt takes a few frames to close.
            Phone.press(Phone.LEFT_SOFT);
            for (int i = 0; i < 30 && field("dialogText") != null; i++) {
                Phone.sleep(100);
            }
        } else if (RaceGame.screenMode == 2 && RaceGame.server == RaceGame.playerRacer
                && (RaceGame.playerRacer.state == 1 || RaceGame.playerRacer.state == 2)) {
            Phone.press('5');
        } else {
            Phone.sleep(100);
        }
    }

    static void playUntil(int screenMode, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (RaceGame.screenMode != screenMode) {
            assertTrue("screen mode " + screenMode + " not reached, still " + RaceGame.screenMode,
                    System.currentTimeMillis() < end);
            play();
        }
    }

    @Test
    public void a_introOfBothPlayersEndsByItself() {
        long end = System.currentTimeMillis() + 40000;
        while (RaceGame.screenMode != 2) {
            assertTrue("the intro (screen mode 1) does not end", System.currentTimeMillis() < end);
            Phone.sleep(100);
        }
    }

    @Test
    public void b_pauseMenuOpensAndResumes() {
        playUntil(5, 60000);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the pause menu is open", 10, RaceGame.screenMode);
        assertEquals(1, field("menuState"));
        int frame = Engine.frameTick;
        Phone.sleep(500);
        assertEquals("play stands still", frame, Engine.frameTick);
        Phone.press(Phone.LEFT_SOFT); // row 0, resume
        assertEquals("play resumes", 5, RaceGame.screenMode);
        Phone.sleep(500);
        assertTrue(Engine.frameTick > frame);
    }

    @Test
    public void c_matchIsPlayedToTheStandings() {
        playUntil(7, 240000);
        assertEquals(11, Engine.screenId);
        assertTrue("a side won the one set", RaceGame.setsWon[0] + RaceGame.setsWon[1] == 1);
        int winner = RaceGame.setsWon[0] == 1 ? 0 : 1;
        assertEquals("the winner took both games", 2, RaceGame.gamesWon[0][winner]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("standings", 8, RaceGame.screenMode);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(7, 60000);
        assertNotEquals(null, Engine.getString(1, 3));
    }
}
