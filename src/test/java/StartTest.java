import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The start: splash, loading, sound prompt and title lead to the main menu, which is drawn. */
public class StartTest {

    @Test
    public void bootsToTheMainMenu() {
        Phone.toMainMenu();
        assertEquals(1, Engine.gameSettings[0]);
        BufferedImage menu = Phone.screen();
        assertEquals(240, menu.getWidth());
        assertEquals(320, menu.getHeight());
        int first = menu.getRGB(0, 0);
        int differing = 0;
        for (int y = 0; y < 320; y += 2) {
            for (int x = 0; x < 240; x += 2) {
                if (menu.getRGB(x, y) != first) {
                    differing++;
                }
            }
        }
        assertTrue("the main menu is drawn", differing > 500);
    }
}
