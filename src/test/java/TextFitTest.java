import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Text and arrows placed with the phone font and the blank art: the right value arrow of a setMenu
 * row is on screen (options, main menu row 6), and the labels Engine.drawLabel anchors below their
 * box middle stand in their boxes (exhibition player card: main menu row 1, confirm).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextFitTest {

    @BeforeClass
    public static void toMainMenu() {
        Phone.toMainMenu();
    }

    /** Rows of y0..y1 with a pixel other than the box colour bg in x0..x1. */
    private static int inkRows(BufferedImage img, int x0, int x1, int y0, int y1, int bg) {
        int rows = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if ((img.getRGB(x, y) & 0xFFFFFF) != bg) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void a_optionsRowsShowTheRightArrow() {
        Phone.choose(6);
        Phone.waitForScreen(26, 5000);
        BufferedImage img = Phone.screen();
        int arrow = 0;
        for (int y = 40; y < 200; y++) {
            arrow += (img.getRGB(237, y) & 0xFFFFFF) == 0xC0C0C0 ? 1 : 0;
        }
        assertTrue("a right arrow left of x 240", arrow > 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(7, 5000);
    }

    @Test
    public void b_playerCardLabelsStandInTheirBoxes() {
        Phone.choose(1);
        Phone.waitForScreen(12, 5000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(13, 5000);
        Phone.sleep(500);
        BufferedImage img = Phone.screen();
        // Card at x 8, y 110 (Engine.drawPlayerCard): name strip 110..121, caption "YOU" box
        // 125..134, nation box 141..151 (its flag from x 85).
        assertTrue("the name in its strip", inkRows(img, 9, 106, 110, 121, 0x189CEF) >= 6);
        assertTrue("the caption in its box", inkRows(img, 11, 58, 125, 134, 0x5C5C5C) >= 6);
        assertTrue("the nation in its box", inkRows(img, 49, 84, 141, 151, 0x5C5C5C) >= 6);
    }
}
