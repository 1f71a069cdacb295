import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Tutorial from the main menu (row 4): the instruction screens 44 to 49 step through as the player
 * reaches the served ball, tries the aiming drill, returns a ball into the far court and then
 * declines to practise more, which ends in the main menu.
 */
public class TutorialTest {

    private static int pendingScreen() {
        return (Integer) QuickMatchTest.field("pendingScreen");
    }

    /** Plays the receiver as a player watching the court: runs to the ball and presses 5 in reach. */
    private static void receive() {
        Racer player = RaceGame.playerRacer;
        Sprite ball = RaceGame.ballSprite;
        if ((Integer) QuickMatchTest.field("eventFlags") != 0 || player.state != 6 || ball.velZ <= 0) {
            Phone.sleep(40);
            return;
        }
        int gap = ball.reachAt(player.posZ) - player.posX;
        if (Math.abs(gap) <= 1500) {
            Phone.hold('5', 120);
            return;
        }
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int key = gap > 0 ? Phone.RIGHT : Phone.LEFT;
        access.keyPressed(key);
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && RaceGame.screenMode == 5
                && Math.abs(ball.reachAt(player.posZ) - player.posX) > 1200) {
            Phone.sleep(20);
        }
        access.keyReleased(key);
        Phone.sleep(60);
    }

    @Test
    public void screensStepThroughToTheMainMenu() {
        Phone.toMainMenu();
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(11, 60000);
        assertEquals(8, Engine.playMode);
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 120000;
        while (Engine.screenId == 11) {
            assertTrue("tutorial still running after " + seen, System.currentTimeMillis() < end);
            int screen = pendingScreen();
            if (RaceGame.screenMode != 11) {
                receive();
            } else if (QuickMatchTest.field("dialogText") == null) {
                Phone.sleep(40);
            } else {
                if (!seen.contains(screen)) {
                    seen.add(screen);
                }
                if (screen == 49) {
                    Phone.press(Phone.RIGHT_SOFT); // no more practice
                    Phone.sleep(1500);
                } else if (screen == 46 && (Integer) QuickMatchTest.field("passCount") < 3) {
                    Phone.press('5'); // a practice shot
                    Phone.sleep(1500);
                } else if (screen != 46) {
                    Phone.press(Phone.LEFT_SOFT); // next
                    if (screen == 47) {
                        // Play resumes with the ball close: press 5 at once.
                        for (int i = 0; i < 60 && RaceGame.screenMode == 11; i++) {
                            Phone.sleep(20);
                        }
                        Phone.hold('5', 150);
                    } else {
                        Phone.sleep(1000);
                    }
                }
            }
        }
        assertTrue("screens " + seen, seen.containsAll(java.util.Arrays.asList(44, 45, 46, 47, 48, 49)));
        Phone.waitForScreen(7, 60000);
    }
}
