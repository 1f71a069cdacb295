import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Exhibition (main menu row 1): the settings and the four picks of a doubles match, chosen with
 * keys, are the ones of the match that starts.
 */
public class ExhibitionTest {

    @Test
    public void doublesSettingsAndPicksReachTheMatch() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(12, 5000);

        // Match type: doubles; games per set: one step left of the default 3, i.e. 2; sets stays
        // 1; court: one step right, the clay court.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertArrayEquals(new int[] {1, Engine.gameSettings[3], 0, 0, 1}, Engine.matchOptions);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(13, 5000);

        // You, partner, rival, rival's partner; a player already picked cannot be reached again.
        int[] picks = new int[4];
        int[] moves = {Phone.RIGHT, Phone.LEFT, Phone.LEFT, Phone.RIGHT};
        for (int i = 0; i < 4; i++) {
            Phone.press(moves[i]);
            for (int j = 0; j < i; j++) {
                assertNotEquals("pick " + i + " lands on pick " + j, picks[j], Engine.selectedIndex);
            }
            picks[i] = Engine.selectedIndex;
            Phone.press(Phone.FIRE);
        }
        assertEquals(picks[0], Engine.playerCharacter);
        assertEquals(picks[1], Engine.partnerCharacter);
        assertEquals(picks[2], Engine.rivalCharacter);
        assertEquals(picks[3], Engine.rivalPartnerCharacter);

        Phone.waitForScreen(11, 60000);
        // A first match offers the tutorial; "no" starts the match.
        long end = System.currentTimeMillis() + 20000;
        while (RaceGame.pendingScreen != 43 && System.currentTimeMillis() < end) {
            Phone.sleep(50);
        }
        assertEquals(43, RaceGame.pendingScreen);
        Phone.press(Phone.RIGHT_SOFT);
        end = System.currentTimeMillis() + 10000;
        while ((Integer) raceGame("racerCount") < 4 && System.currentTimeMillis() < end) {
            Phone.sleep(50);
        }

        assertTrue(RaceGame.doubles);
        Racer[] racers = (Racer[]) raceGame("racers");
        assertEquals(4, (int) (Integer) raceGame("racerCount"));
        // Created in the order you, rival, partner, rival's partner; your side faces right.
        int[] order = {picks[0], picks[2], picks[1], picks[3]};
        boolean[] yourSide = {true, false, true, false};
        for (int i = 0; i < 4; i++) {
            assertEquals("racer " + i, order[i], racers[i].characterId);
            assertEquals("side of racer " + i, yourSide[i], racers[i].nearSide);
        }
        assertEquals("games per set", 2, (int) (Integer) raceGame("roundLimit"));
        assertEquals("sets", 1, (int) (Integer) raceGame("maxRounds"));
        assertEquals("court", 1, RaceGame.surface);
    }

    private static Object raceGame(String name) throws Exception {
        Field f = RaceGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
