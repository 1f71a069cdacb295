import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career (main menu row 3): a player made by keys is saved in record 2 with its name and choices,
 * and an event's result counts career points into record 2; then, on the same career, a week of
 * drills is played by keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    @Test
    public void a_createdPlayerIsSavedAndAnEventResultAddsCareerPoints() throws Exception {
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.waitForScreen(19, 5000);
        Phone.press(Phone.LEFT_SOFT); // new game
        Phone.waitForScreen(20, 5000);

        // Name entry: "AB" is too short to go on; "ABCD" goes on to the player creation.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.sleep(300);
        assertEquals(20, Engine.screenId);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(21, 5000);

        // Nation +1, shirt colour +1 (row 1 is colour category 2, which the figure is drawn in),
        // then up twice wraps to the play style, +1, and confirm twice.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        int before = Phone.screen().getRGB(37, 53);
        Phone.press(Phone.RIGHT);
        assertTrue("the figure is recoloured", Phone.screen().getRGB(37, 53) != before);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.sleep(300);
        assertEquals(21, Engine.screenId);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(22, 5000);

        byte[] career = Phone.record(2);
        assertEquals(48, career.length);
        assertEquals("ABCD", new String(career, 1, 6, "ISO-8859-1").trim());
        // RIGHT steps a colour back (wrapping to the last choice) but the nation and style on.
        assertEquals(Engine.colorOptions[2].length - 1, career[7 + 2]); // shirt choice
        assertEquals(1, career[0]); // play style
        for (int i = 0; i < 5; i++) {
            assertEquals(Engine.presetStats[1][i], career[21 + i]); // its starting stats
        }
        assertEquals(Engine.nationOrder[1], career[13]); // nation
        assertEquals(0, readInt(career, 17)); // career points

        // Difficulty (confirm, "are you sure" confirm), the stage's events, the first event's
        // details, and the bracket.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(18, 10000);
        assertEquals(64, Phone.record(3).length);

        // The end of a match, as RaceGame's stats screen does it: the score goes to recordMatchResult and
        // the game moves to screen 16 (reload, then the bracket). A won match, then a lost one
        // (the bracket in between is skipped), with no aces or smashes.
        RaceGame.statCounts = new int[10][2];
        Engine.recordMatchResult(2, 0);
        Engine.recordMatchResult(0, 2);
        Engine.screenId = 16;
        Phone.waitForScreen(18, 20000);
        Phone.sleep(300);
        Phone.press(Phone.LEFT_SOFT); // the loss message ends the event
        Phone.waitForScreen(24, 10000);

        // The result screen counts the points of one match won in a category-0 event (10) into
        // career points; confirm goes back to the map and saves them.
        long end = System.currentTimeMillis() + 20000;
        while (Engine.screenId == 24 && System.currentTimeMillis() < end) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitForScreen(22, 1000);
        career = Phone.record(2);
        assertEquals(10, readInt(career, 17));
        assertEquals(1, career[14]); // the next stage
        // The event is over: "continue" must not resume its bracket.
        assertFalse(Engine.hasRecord(3));
    }

    /**
     * Stage 12 is a week of drills (event 13): the training modes open, footwork is won by keys,
     * and the result screen follows: the win raises the serve stat, finishLevel takes 25 energy
     * and moves on a stage, and confirm saves all of it in record 2.
     */
    @Test
    public void b_drillWeekWonRaisesTheServeStat() throws Exception {
        for (int i = 0; i < 20 && Engine.currentStage < 12; i++) {
            Phone.press(Phone.DOWN); // next week
            Phone.press(Phone.LEFT_SOFT);
        }
        assertEquals(12, Engine.currentStage);
        byte[] before = Phone.record(2);
        Phone.press(Phone.LEFT_SOFT); // the week's events
        Phone.press(Phone.LEFT_SOFT); // the drills
        Phone.press(Phone.LEFT_SOFT); // start
        Phone.waitForScreen(30, 10000);
        for (int i = 0; i < 5 && Engine.selectedIndex != 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT); // footwork, its level chosen by the career
        Phone.waitForScreen(36, 30000);
        Phone.press(Phone.RIGHT_SOFT); // no instructions
        TrainingTest.steerThroughCheckpoints(60000);
        Phone.waitForScreen(24, 30000);
        long end = System.currentTimeMillis() + 20000;
        while (Engine.screenId == 24 && System.currentTimeMillis() < end) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitForScreen(22, 1000);
        byte[] career = Phone.record(2);
        assertTrue("the serve stat rises", career[32] > before[32]);
        assertEquals(before[30], career[30]);
        assertEquals(75, career[36]); // energy
        assertEquals(13, career[14]); // stage
        assertEquals(1, career[43 + 3]); // footwork's next level opened
    }

    /** Record 2 keeps the career points as a little-endian int. */
    private static int readInt(byte[] b, int at) {
        return (b[at] & 255) | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | (b[at + 3] & 255) << 24;
    }
}
