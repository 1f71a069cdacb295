import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tournament (main menu row 2): new tournament, the bracket, the after-match update saved in record 5,
 * leaving after a loss and continuing; the custom tournament's eight cells; and its first match played
 * by keys, left midway and continued; a second set's game scores kept in record 6. One boot, in this
 * order: a bracket with no result yet cannot be left, so the custom bracket goes on into its match.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest {

    @BeforeClass
    public static void boot() {
        Phone.toMainMenu();
    }

    /** From the main menu to screen 14 (new or continue). */
    private static void openTournament() {
        Phone.waitForScreen(7, 20000);
        Phone.choose(2);
        Phone.waitForScreen(14, 5000);
    }

    /** Screen 14, "new": on to the tournament settings (screen 12). */
    private static void newTournament() {
        openTournament();
        if (Engine.selectedIndex == 1) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(12, 5000);
    }

    /** What RaceGame's stats screen does when a tournament match ends: recordMatchResult, then screen 16. */
    private static void finishMatch(int player, int rival) {
        Engine.recordMatchResult(player, rival);
        Engine.screenId = 16;
        Phone.waitForScreen(18, 30000);
    }

    @Test
    public void a_bracketAdvancesIsSavedAndContinues() throws Exception {
        newTournament();
        Phone.press(Phone.LEFT_SOFT); // first tournament, singles
        Phone.waitForScreen(13, 5000);
        Phone.press(Phone.LEFT_SOFT); // your player
        Phone.waitForScreen(18, 5000);
        assertEquals(3, Engine.matchCount);
        assertTrue(Engine.hasRecord(5));
        int me = Engine.slotPlayers[Engine.playerSlot];

        finishMatch(6, 2);
        assertEquals(1, Engine.matchIndex);
        for (int i = 0; i < 8; i += 2) {
            assertTrue("every first-round match is decided", Engine.bracketMarks[0][i] != Engine.bracketMarks[0][i + 1]);
        }
        assertEquals(6, Engine.bracketMarks[0][Engine.playerSlot]);
        byte[] saved = Phone.record(5);
        assertEquals(1, saved[59]);
        assertEquals(me, saved[9 + Engine.playerSlot]);
        for (int i = 0; i < 8; i++) {
            assertEquals(Engine.bracketMarks[0][i], saved[44 + i]);
        }

        // The semi-final is lost: the loss message offers the menu; the saved bracket stays.
        finishMatch(1, 6);
        byte[] lost = Phone.record(5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(7, 5000);
        assertEquals(0, Engine.bracketMarks[1][Engine.playerSlot >> 1]);

        openTournament();
        assertEquals("continue is offered", 1, Engine.selectedIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(18, 5000);
        assertEquals(1, Engine.matchIndex);
        assertEquals(me, Engine.slotPlayers[Engine.playerSlot]);
        assertEquals(1, Engine.bracketMarks[1][Engine.playerSlot >> 1]);
        assertArrayEquals(lost, Phone.record(5));
        // The loss comes back with it: back leaves to the menu again.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(7, 5000);
    }

    @Test
    public void b_customTournamentFillsTheEightCells() throws Exception {
        newTournament();
        Phone.press(Phone.LEFT); // tournament 13: custom
        assertEquals(13, Engine.tournamentId);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(15, 5000);

        Phone.press(Phone.RIGHT); // player 3
        int first = Engine.selectedIndex;
        Phone.press(Phone.LEFT_SOFT); // slot picker, at the first free cell
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT); // into cell 1: this is you
        assertEquals(first, Engine.slotPlayers[1]);
        assertEquals(1, Engine.playerSlot);
        Phone.press('3'); // empties every cell
        for (int i = 0; i < 8; i++) {
            assertEquals(-1, Engine.slotPlayers[i]);
        }
        assertEquals(-1, Engine.playerSlot);

        Phone.press(Phone.LEFT_SOFT); // picker again
        Phone.press(Phone.LEFT_SOFT); // into cell 0
        int mine = Engine.slotPlayers[0];
        assertTrue(mine >= 0);
        Phone.press('1'); // fills the free cells
        for (int i = 0; i < 8; i++) {
            assertTrue(Engine.slotPlayers[i] >= 0 && Engine.slotPlayers[i] < 10);
        }
        Phone.press(Phone.LEFT_SOFT); // all full: the bracket
        Phone.waitForScreen(18, 5000);
        assertEquals(0, Engine.playerSlot);
        assertEquals(mine, Engine.slotPlayers[0]);
        assertEquals(mine, Phone.record(5)[9]);
    }

    /**
     * From the custom bracket: the match is saved in record 6 when the players change ends; quit
     * from the pause menu, continue, and it resumes at that score with no tutorial offer; played to
     * its end, the stats screen's confirm writes the sets into the bracket and record 5.
     */
    @Test
    public void c_matchLeftMidwayResumesAndItsScoreIsRecorded() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(11, 60000);
        long end = System.currentTimeMillis() + 240000;
        while (!Engine.hasRecord(6) || RaceGame.screenMode != 5) {
            assertTrue("no change of ends", System.currentTimeMillis() < end);
            QuickMatchTest.play();
        }
        byte[] games = RaceGame.gamesWon[0].clone();
        while (RaceGame.screenMode != 10) {
            if (RaceGame.screenMode == 5) {
                Phone.press(Phone.LEFT_SOFT); // pause
            } else {
                QuickMatchTest.play();
            }
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT); // quit match
        Phone.press(Phone.LEFT_SOFT); // yes
        Phone.waitForScreen(7, 30000);

        openTournament();
        assertEquals(1, Engine.selectedIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(18, 5000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(11, 60000);
        while (RaceGame.screenMode < 2) {
            Phone.sleep(100);
        }
        assertEquals(2, RaceGame.screenMode);
        assertArrayEquals(games, RaceGame.gamesWon[0]);

        QuickMatchTest.playUntil(7, 300000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(18, 30000);
        assertEquals(RaceGame.setsWon[0], Engine.bracketMarks[0][0]);
        assertEquals(RaceGame.setsWon[1], Engine.bracketMarks[0][1]);
        assertEquals(RaceGame.setsWon[0], Phone.record(5)[44]);
        assertFalse(Engine.hasRecord(6));
    }

    /** A match in its second set: record 6 gives back each set's game scores apart. */
    @Test
    public void d_gameScoresOfTwoSetsComeBackFromRecord6() {
        RaceGame.setIndex = 1;
        RaceGame.gameIndex = 7;
        byte[][][] scores = new byte[3][13][2];
        for (int set = 0; set < 2; set++) {
            for (int game = 0; game < 7; game++) {
                scores[set][game][0] = (byte) (10 * set + game);
                scores[set][game][1] = (byte) (50 + 10 * set + game);
                RaceGame.gamePoints[set][game] = scores[set][game].clone();
            }
        }
        assertTrue(Engine.accessRecord(true, 6));
        RaceGame.gamePoints = new byte[3][13][2];
        assertTrue(Engine.accessRecord(false, 6));
        assertArrayEquals(scores, RaceGame.gamePoints);
    }
}
