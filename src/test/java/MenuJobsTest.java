/*
 * One boot in toMainMenuWithSound leaves the game on the main menu (screen 7) with sound on, and
 * each test opens its row with Phone.choose, checks Engine state or record 1 after key presses,
 * and waits for screen 7 again so the next test starts from the menu. engineField reads private
 * static Engine fields by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Main menu rows 6 to 9 (options, help, credits, quit) and the sound prompt, played with keys on one
 * boot; the tests run in name order and quit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    @BeforeClass
    public static void toMainMenuWithSound() {
        Phone.boot();
        Phone.waitForScreen(3, 60000);
        // Phone.toMainMenu answers this prompt with the right soft key (sound off); the left key
        // here turns sound on, which the options test needs in order to see music stop.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(4, 10000);
        assertEquals("the left soft key on the prompt turns sound on", 0, Engine.gameSettings[0]);
        Phone.press('5');
        Phone.waitForScreen(7, 10000);
    }

    private static Object engineField(String name) throws Exception {
        java.lang.reflect.Field f = Engine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void a_optionsAreSavedInRecord1OnBack() throws Exception {
        Phone.choose(6);
        Phone.waitForScreen(26, 5000);
        // Music id 5 plays only because the prompt was answered with sound on.
        assertEquals("the menu music plays", 5, Engine.currentSound);
        Phone.press(Phone.RIGHT);
        assertEquals("sound off", 1, Engine.gameSettings[0]);
        assertEquals("the music stops at once", -1, Engine.currentSound);
        Phone.press(Phone.DOWN);
        int games = Engine.gameSettings[1];
        Phone.press(Phone.RIGHT);
        // Games per set cycles through five values, so RIGHT from 4 wraps to 0.
        assertEquals((games + 1) % 5, Engine.gameSettings[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(7, 5000);
        byte[] record = Phone.record(1);
        // gameSettings[0] is saved at byte 2 and gameSettings[1] at byte 3, the layout
        // QuickMatchTest writes.
        assertEquals(7, record.length);
        assertEquals(1, record[2]);
        assertEquals((games + 1) % 5, record[3]);
    }

    @Test
    public void b_helpPageOpensTurnsAndBackReturns() throws Exception {
        Phone.choose(7);
        Phone.waitForScreen(9, 5000);
        for (int i = 0; i < 2; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the illustrated page is open", 3, Engine.phase);
        Phone.press(Phone.RIGHT);
        // The page index counts from 0, so one RIGHT gives 1, shown as page 2/4.
        assertEquals("page 2/4", 1, engineField("keyState3"));
        Phone.press(Phone.RIGHT_SOFT);
        // The first back closes the page to the help list; the second leaves help.
        assertEquals(0, Engine.phase);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(7, 5000);
    }

    @Test
    public void c_creditsScrollAndChangeSpeed() {
        Phone.choose(8);
        Phone.waitForScreen(37, 5000);
        Phone.sleep(300);
        int before = Engine.creditsOffset;
        Phone.sleep(500);
        assertTrue("the credits scroll", Engine.creditsOffset > before);
        int speed = Engine.creditsSpeed;
        Phone.press(Phone.DOWN);
        assertEquals(speed + 1, Engine.creditsSpeed);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(7, 5000);
    }

    @Test
    public void d_quitAsksThenEndsTheMidlet() throws Exception {
        Phone.choose(9);
        assertEquals(true, engineField("inSubmenu"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back leaves the question", false, engineField("inSubmenu"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(true, engineField("inSubmenu"));
        // The second LEFT_SOFT confirms the question, which stops the loop and destroys the
        // MIDlet.
        Phone.press(Phone.LEFT_SOFT);
        assertFalse("the run loop ends", Engine.loopRunning);
        assertNull("the MIDlet is destroyed", org.microemu.MIDletBridge.getMIDletContext(GloftTO2007.instance));
    }
}
