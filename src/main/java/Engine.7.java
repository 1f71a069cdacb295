/*
 * Engine is a full-screen canvas that also runs as a Runnable, and it keeps nearly all game state
 * in static fields, so every handler below reads and writes the same selection, record and drawing
 * variables. Most screen methods run once per frame. Each first tests the keyState bit masks,
 * changes selectedIndex or other state, and returns early when it leaves the screen; only when it
 * stays does it draw through graphics and the ItemList fonts. The preset screen carries redraw,
 * confirmed and confirming from one frame to the next. The stage map, slot picker, submenu and
 * message popup share currentStage, currentSlot, levelLayout and actionState.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class Engine extends FullCn implements Runnable {

    static String[] itemNames;

    static int[] itemCodes;

    static String[] labels;

    static String[] difficultyLabels;

    static int[] bonuses;

    static String[] hintLabels;

    /**
     * Rows are indexed by the difficulty choice compressedLevels[1][0]; the first five entries of
     * the chosen row are copied into currentPreset when the preset screen is confirmed.
     */
    static int[][] glyphTable;

    /**
     * Maps the group choice compressedLevels[0][0] to the index used for itemNames, for sprite
     * frame 11 + id, and for buttonState.
     */
    static int[] groupIds;

    static int currentScreen;

    static boolean inputSeen;

    /**
     * Color lists per category; courtCells[c][data[c]] is the color shown for category c, and the
     * list length bounds how far data[c] can step before it wraps.
     */
    public static int[][] courtCells;

    /**
     * Per-category choice indices into courtCells; resetGameState allocates six entries, and
     * loadPalette turns them into colors.
     */
    public static byte[] data;

    /**
     * Maps preset rows 0 to 5 to the category index used in data and courtCells.
     */
    private static int[] keyMap;

    static int coins;

    private static boolean highlightOn;

    /**
     * On the preset screen each entry is a [current, count] pair that steps with wraparound; entry
     * 0 holds the group choice, entry 1 the difficulty choice, and the array length bounds
     * selectedIndex.
     */
    private static byte[][] compressedLevels;

    private static ItemCursor currentMenu;

    /**
     * Becomes true once selectedIndex has reached 7 on the preset screen and is not cleared there;
     * the confirmation dialog can't open until it is set.
     */
    private static boolean confirmed;

    /**
     * True while the preset confirmation dialog is shown; it blocks navigation and value changes.
     */
    private static boolean confirming;

    /**
     * Position in the slot picker's list of non-empty columns.
     */
    private static int frame;

    static String[][] strings;

    static Graphics graphics;

    private static Player[] players;

    public static final int[] colors;

    private static int blinkTimer;

    public static ItemList smallFont;

    public static ItemList labelFont;

    public static ItemList inputFont;

    public static ItemList bigFont;

    public static ItemList borderFrame;

    public static ItemList cursorSprite2;

    /**
     * Key bit mask for the current frame; handlers test it against fixed masks such as 0x8000 and
     * 0x14020.
     */
    static int keyState;

    static int keysHeld;

    static int screenId;

    public static int selectedIndex;

    private static int actionTimer;

    private static ItemCursor leftButton;

    private static ItemCursor cursorSprite;

    private static int animStep;

    public static int bestScore;

    public static int altCol;

    private static int animCounter;

    public static int cursor;

    public static int[] cellValues;

    public static int columnCount2;

    public static int elapsedTime;

    /**
     * Asks for a full repaint of the preset screen; updatePresetScreen clears it at the end of
     * every call.
     */
    public static boolean redraw;

    private static int aiLevel;

    private static int aiTarget;

    static boolean hardMode;

    static String playerName;

    static byte buttonState;

    static byte buttonMask;

    private static int cursorRow;

    private static int bonusTimer;

    static byte currentStage;

    static byte currentSlot;

    /**
     * First stage row shown in the five-row stage map.
     */
    static byte levelC;

    static int lastCommand;

    /**
     * -1 means no popup; drawMessagePopup shows a message for values 0 to 3, and the slot picker
     * and submenu set 2 and 3.
     */
    private static byte actionState;

    private static byte lastGesture;

    /**
     * A percentage from 0 to 100 that scales the stats bar; reset to 100.
     */
    private static byte energy;

    private static int checksum;

    public static int[] currentPreset;

    private static int[] codesA;

    private static int[] codesB;

    private static int[] itemIconIds;

    /**
     * Three item ids per stage, one per column, with -1 for an empty cell.
     */
    private static int[][] levelLayout;

    /**
     * Indexed by item id; element 2 is compared with the rating taken from checksum in the slot
     * picker.
     */
    private static int[][] floorPoints;

    /**
     * Six values listed in the stats panel, with the third and fourth shown as a range.
     */
    static final byte[] keyBytes;

    /**
     * Two-option screen for record group 2 or 5: option 0 clears the records and starts fresh, and
     * option 1 continues from the stored record when one exists.
     */
    private static void updateScreen(int version) {
        if (version == 2) {
            inputSeen = true;
        }
        // Read once, before any record is cleared below, so the continue branch and the hint style
        // reflect the state on entry.
        boolean exists = Engine.hasRecord(version);
        // Both masks flip between the two options, so with only two entries the direction makes no
        // difference.
        if ((keyState & 0x404) != 0) {
            if (selectedIndex == 0) {
                selectedIndex = 1;
            } else {
                selectedIndex = 0;
            }
        } else if ((keyState & 0x900) != 0) {
            if (selectedIndex == 1) {
                selectedIndex = 0;
            } else {
                selectedIndex = 1;
            }
        } else if ((keyState & 0x8000) != 0) {
            Engine.returnToMenu(true);
            Engine.resetGameState();
            Engine.resetBoard();
            return;
        } else if ((keyState & 0x14020) != 0) {
            // On confirm with option 0, record 2 also clears records 3 and 4, and any other
            // version clears record 6.
            if (selectedIndex == 0) {
                Engine.clearRecord(version);
                if (version == 2) {
                    Engine.clearRecord(3);
                    Engine.clearRecord(4);
                } else {
                    Engine.clearRecord(6);
                }
            }
            // Version 2 sets hardMode and bestScore to 10 whichever option is chosen.
            if (version == 2) {
                hardMode = true;
                bestScore = 10;
                if (selectedIndex == 0) {
                    Engine.resetCursor();
                    return;
                } else {
                    // Continuing with no stored record falls through to the final return, so the
                    // confirm key does nothing.
                    if (exists) {
                        if (Engine.hasRecord(3)) {
                            Engine.accessRecord(false, 3);
                            setActive(false);
                            return;
                        } else {
                            Engine.initGameLoop();
                            return;
                        }
                    }
                }
            } else if (version == 5) {
                if (selectedIndex == 0) {
                    Engine.resetSelection();
                    return;
                } else if (exists) {
                    setInputMode(false);
                }
            }
            return;
        }
        // The last argument becomes -1 instead of 3 only when option 1 is selected but no record
        // exists.
        Engine.drawBackgroundScreen(getString(1, 180), 2, !exists && selectedIndex != 0 ? -1 : 3);
        // The two buttons sit 28 pixels apart from y = 68, and the selected one is drawn in the
        // highlight color.
        for (int c = 0; c < 2; c++) {
            Engine.drawFrame(0x98a5a5, 52, 68 + c * 28, 136, 22);
            Engine.drawLabel(getString(1, c == 0 ? 179 : 180), 53, 69 + c * 28, 134, 20, selectedIndex == c ? 0x189cef : 0x5c5c5c, smallFont, 0, 3);
        }

        Engine.drawFrame(0x5c5c5c, 2, 150, 236, 116);

        String title = version == 2 ? getString(1, 181) : getString(1, 182);
        String info = getString(1, 36);
        // Option 0 shows only the wrapped title text, drawn between advanceMenu(2) and
        // advanceMenu(1).
        if (selectedIndex == 0) {
            Engine.advanceMenu(2);
            bigFont.drawWrapped(graphics, title, 12, 158, 20, 216);
            Engine.advanceMenu(1);
            return;
        } else if (exists) {
            String lab;
            int lv;
            if (version == 2) {
                Engine.drawFigure(leftButton, 7, 154);
                smallFont.setStyle(1);
                smallFont.drawString(graphics, playerName, 48, 157, 20);
                smallFont.setStyle(0);
                graphics.setColor(0x98a5a5);
                graphics.drawLine(47, 170, 47 + 58, 170);
                lab = getString(1, 37);
                smallFont.drawString(graphics, lab + " " + Engine.ratingFromTicks(checksum), 48, 177, 20);
                graphics.drawLine(47, 192, 47 + 58, 192);
                // Stages are shown 1-based, so currentStage 0 is printed as stage 1.
                lv = currentStage + 1;
                String levelStr = "第 " + lv + " " + getString(1, 38);
                smallFont.drawString(graphics, levelStr, 48, 200, 20);
                return;
            } else if (version == 5) {
                lv = cellValues[cursor];
                cursorSprite2.drawSprite(graphics, 0 + lv, 0, 40, 193);
                graphics.setColor(0x98a5a5);
                graphics.drawLine(67, 185, 67 + 58, 185);
                smallFont.setStyle(1);
                smallFont.drawString(graphics, labels[lv], 68, 177, 20);
                smallFont.setStyle(0);
                // d compares elapsedTime with columnCount2. For example, d = 0 picks string 200, d
                // = 2 picks string 127 (128 - (2 - 1)), and d = 5 prints
                // formatStepCount(columnCount2 + 1) followed by string 197.
                int d = elapsedTime - columnCount2;
                if (d == 0) {
                    lab = getString(1, 200);
                } else if (d <= 3) {
                    lab = getString(1, 128 - (d - 1));
                } else {
                    lab = Engine.formatStepCount(columnCount2 + 1) + getString(1, 197);
                }
                smallFont.drawString(graphics, lab, 68, 195, 20);
            }
        } else {
            bigFont.drawWrapped(graphics, info, 12, 158, 20, 216);
            return;
        }
    }

    /**
     * Draws the label in style 0 and the value in style 1, with the value starting 4 pixels after
     * the label's measured width.
     */
    private static void drawLabelValue(String label, String value, int x, int y) {
        smallFont.setStyle(0);
        smallFont.drawString(graphics, label, x, y, 6);
        smallFont.setStyle(1);
        int sep = x + smallFont.stringWidth(label) + 4;
        smallFont.drawString(graphics, value, sep, y, 6);
    }

    /**
     * The content below the 20-pixel title band is split into 7 equal rows: (180 - 20) / 7 = 22
     * pixels each, so row 3's text baseline is at top + 66 + 11 + 6.
     */
    private static void drawStatsPanel(int x, int y) {
        String title = getString(0, 34);
        final int panelWidth = 170;
        final int panelHeight = 180;
        int rows = 7;
        int top = drawTitledBox(title, x, y, panelWidth, panelHeight);
        int rowHeight = (panelHeight - (top - y)) / rows;
        for (int row = 0; row < rows; row++) {
            if (row > 0) {
                graphics.setColor(0x98a5a5);
                graphics.drawLine(x + 1, top + row * rowHeight, x + 1 + panelWidth - 2, top + row * rowHeight);
            }
            int px = x + 1 + 3;
            int py = top + row * rowHeight + (rowHeight >> 1) + 6;
            if (row == 0) {
                inputFont.drawString(graphics, playerName, px, py, 6);
            } else {
                String value = null;
                // Rows 1 to 6 use label strings 185 to 190.
                int labelId = 185 + row - 1;
                switch (row) {
                    case 1:
                        value = String.valueOf(Engine.ratingFromTicks(checksum));
                        break;
                    case 2:
                        value = String.valueOf(keyBytes[0]);
                        break;
                    case 3:
                        value = String.valueOf(keyBytes[1]);
                        break;
                    case 4:
                        value = keyBytes[2] + " - " + keyBytes[3];
                        break;
                    case 5:
                        value = String.valueOf(keyBytes[4]);
                        break;
                    case 6:
                        value = String.valueOf(keyBytes[5]);
                        break;
                }
                drawLabelValue(getString(1, labelId), value, px, py);
            }
        }
    }

    /**
     * The label call gets the full box height, but the frame is painted afterwards from y + 20, so
     * it covers anything the label drew below the title band. The return value is the top of the
     * content area.
     */
    private static int drawTitledBox(String title, int x, int y, int width, int height) {
        int titleHeight = 20;
        drawLabel(title, x, y, width, height, 0x189cef, smallFont, 0, 3);
        drawFrame(0x5c5c5c, x + 1, y + titleHeight, width - 2, height - titleHeight - 1);
        return y + titleHeight;
    }

    /**
     * Summary screen: 0x8000 calls initGameLoop, while 0x14020 calls accessRecord(true, 2) and
     * returns to the menu. Otherwise it draws a framed caption above the stats panel.
     */
    private static void drawHelpScreen() {
        if ((keyState & 0x8000) != 0) {
            Engine.initGameLoop();
            return;
        } else if ((keyState & 0x14020) != 0) {
            Engine.accessRecord(true, 2);
            Engine.returnToMenu(true);
            return;
        }
        Engine.drawBackgroundScreen(getString(0, 32), 2, 1);
        String threeOne = getString(1, 178);
        Engine.drawFrame(0xfff000, 45, 54, 150, 22);
        Engine.drawFrame(0x5c5c5c, 46, 55, 148, 20);
        smallFont.setStyle(0);
        smallFont.drawString(graphics, threeOne, 120, 70, 3);
        Engine.drawStatsPanel(35, 80);
    }

    /**
     * Prepares the record-2 screen (screenId 19). When a record exists, option 1 is preselected,
     * the record is loaded, and the palette is rebuilt from data and applied to the new figure.
     */
    private static void handleMenuSelect() {
        leftButton = Engine.createMenu();
        boolean v5 = Engine.hasRecord(2);
        if (v5) {
            selectedIndex = 1;
            Engine.accessRecord(false, 2);
            loadPalette(colors, data);
            leftButton.list.applyPalette(colors, 0, null);
        } else {
            selectedIndex = 0;
        }
        screenId = 19;
        redraw = true;
    }

    /**
     * Same sequence as handleMenuSelect, for record 5 and screenId 14.
     */
    private static void initLevelMenu() {
        leftButton = Engine.createMenu();
        boolean v8 = Engine.hasRecord(5);
        if (v8) {
            selectedIndex = 1;
            Engine.accessRecord(false, 5);
            loadPalette(colors, data);
            leftButton.list.applyPalette(colors, 0, null);
        } else {
            selectedIndex = 0;
        }
        screenId = 14;
        redraw = true;
    }

    /**
     * compressedLevels is set to null here, so it must be assigned again before updatePresetScreen
     * runs, since that method reads its length.
     */
    private static void resetGameState() {
        buttonState = 0;
        currentStage = 0;
        currentSlot = 0;
        levelC = 0;
        checksum = 0;
        for (int i = 0; i < 5; i++) {
            codesA[i] = 0;
            codesB[i] = 0;
            currentPreset[i] = 0;
        }
        Engine.energy = 100;
        for (int i = 0; i < 5; i++) {
            Engine.keyBytes[i] = 0;
            LevelScene.bestScores[i] = 0;
            LevelScene.savedUnlocks[i] = 0;
        }
        Engine.playerName = "";
        Engine.data = new byte[6];
        Engine.compressedLevels = (byte[][]) null;
    }

    /**
     * Callers pass the value-change flag second and the full-repaint flag third. With a full
     * repaint all six rows and the outer frame are drawn; otherwise only the selected row
     * (selectedIndex - 1) is drawn.
     */
    private static void drawPresetMenu(ItemCursor list, boolean state, boolean arr) {
        if (arr) {
            drawFrame(
                    selectedIndex <= 0 || selectedIndex >= 7 ? 0x189cef : 0xfff000, 
                    58, 72, 136, 124);
            drawFrame(0x98a5a5, 59, 73, 134, 122);
        }
        for (int i = 0; i < 6; i++) {
            boolean s = selectedIndex - 1 == i;
            if (arr || s) {
                drawPresetRow(i, s);
            }
        }
        if (state) {
            int col;
            if (selectedIndex - 1 >= 0) {
                col = keyMap[selectedIndex - 1];
                int count = courtCells[col].length;
                // Steps the category's choice with wraparound. With 4 colors, data[col] = 3
                // becomes 0, and 0 stepped back becomes 3. The palette is then rebuilt so the
                // figure shows the new color at once.
                if ((keyState & 0x1010) != 0) {
                    if (data[col] < count - 1) {
                        data[col]++;
                    } else {
                        data[col] = 0;
                    }
                } else if ((keyState & 0x2040) != 0) {
                    if (data[col] > 0) {
                        data[col]--;
                    } else {
                        data[col] = (byte)(count - 1);
                    }
                }
                loadPalette(colors, data);
                list.list.applyPalette(colors, 0, null);
            }
        }
    }

    /**
     * Row i starts at y = 72 + 20i. For index 2 that is 112: the text sits at 115, the color
     * swatch at 122 and the button pair at 124.
     */
    private static void drawPresetRow(int index, boolean selected) {
        int color = selected ? 0x189cef : 0x5c5c5c;
        drawLabelWithSkip(
                getString(1, 119 + index), 
                60, 
                72 + (20 * index) + 3,
                132, 18, color,
                bigFont, 0, 6, 0);
        int mapped = keyMap[index];
        int hy = 72 + (20 * index);
        int hy2 = hy + 3;
        hy = hy2 + 9;
        int rowY = (hy - 2);
        // The swatch shows the color currently chosen for this row's category.
        int arrowColor = courtCells[mapped][data[mapped]];
        drawFrame(arrowColor, 170, rowY, 7, 5);
        drawButtonPair(leftButton, cursorSprite, 158, hy, 31, selected);
    }

    /**
     * selectedIndex 0 is the group picker, 1 to 6 are the color rows and 7 is the difficulty
     * picker. Each frame handles input, then commit or cancel, then drawing, and the parts redrawn
     * depend on redraw, hl and hy.
     */
    private static void updatePresetScreen() {
        int hy = 0;
        boolean hl = false;
        // ci picks the compressedLevels pair that the value keys change: index 7 maps to 1, index
        // 0 to 0, and any other index to selectedIndex + 1, so index 3 steps entry 4.
        int ci = selectedIndex + 1;
        if (selectedIndex == 7) {
            ci = 1;
        } else if (selectedIndex == 0) {
            ci = 0;
        }
        if (!confirming) {
            if ((keyState & 0x404) != 0) {
                if (selectedIndex <= 0) {
                    selectedIndex = 7;
                } else {
                    selectedIndex--;
                }
                hl = selectedIndex >= 0 && selectedIndex < 7;
                // Moving up onto row 6 means leaving row 7, so hy forces the difficulty panel to
                // be repainted without its highlight.
                hy = selectedIndex == 6 ? 1 : 0;
                redraw = true;
            } else if ((keyState & 0x900) != 0) {
                // Moving down wraps to 0 past the last entry and sets hy so the difficulty panel
                // is repainted; a full redraw is requested only on reaching row 7.
                if (selectedIndex >= compressedLevels.length - 1) {
                    selectedIndex = 0;
                    hy = 1;
                } else {
                    selectedIndex++;
                }
                hl = selectedIndex > 0 && selectedIndex <= 7;
                redraw = selectedIndex == 7;
            } else if ((keyState & 0x1010) != 0) {
                // Here 0x1010 steps the pair down and 0x2040 steps it up, each wrapping through
                // its count in compressedLevels[ci][1].
                if (compressedLevels[ci][0] > 0) {
                    compressedLevels[ci][0]--;
                } else {
                    compressedLevels[ci][0] = (byte)(compressedLevels[ci][1] - 1);
                }
            } else if ((keyState & 0x2040) != 0) {
                if (compressedLevels[ci][0] < compressedLevels[ci][1] - 1) {
                    compressedLevels[ci][0]++;
                } else {
                    compressedLevels[ci][0] = 0;
                }
            }
        }
        // 0x8000 closes the dialog if it is open; otherwise it drops currentMenu and leaves the
        // screen.
        if ((keyState & 0x8000) != 0) {
            if (Engine.confirmed && Engine.confirming) {
                Engine.confirming = false;
                Engine.redraw = true;
                return;
            } else {
                Engine.currentMenu = null;
                Engine.resetCursor();
                return;
            }
        }
        if ((keyState & 0x14020) != 0) {
            // A second confirm inside the dialog commits the preset: the chosen difficulty row,
            // its mask and label, and the chosen group. It then starts the game loop with
            // lastGesture 2 and no popup.
            if (Engine.confirmed && Engine.confirming) {
                System.arraycopy(
                        Engine.glyphTable[compressedLevels[1][0]],
                        0,
                        Engine.currentPreset,
                        0,
                        5);
                Engine.buttonMask = compressedLevels[1][0];
                Engine.difficultyLabels[10] = Engine.getString(1, 115 + compressedLevels[1][0]);
                Engine.buttonState = (byte)groupIds[compressedLevels[0][0]];
                Engine.initGameLoop();
                lastGesture = 2;
                Engine.actionState = -1;
                return;
            } else if (Engine.confirmed) {
                Engine.confirming = true;
                Engine.redraw = true;
            }
        }
        // confirmed latches after the confirm check, so the first press can open the dialog only
        // on a later frame, after row 7 has been visited.
        Engine.confirmed |= selectedIndex == 7;
        if (redraw) {
            int titleStyle = Engine.confirming ? 6 : 2;
            // The hint style is 5 while the dialog is open, 3 once confirmed, and -1 before that.
            int hintStyle = Engine.confirming ? 5 : (Engine.confirmed ? 3 : -1);
            drawBackgroundScreen(
                    getString(1,
                            177),
                    titleStyle,
                    hintStyle);
        }
        
        ItemCursor list = Engine.currentMenu;

        drawFigure(list, 21, 29);
        drawPanel(0x98a5a5, 0x189cef, playerName, 77, 33, 90, 30, 10, smallFont, 0, 3, selectedIndex == 0);

        drawLabel(
                itemNames[groupIds[compressedLevels[0][0]]],
                98, 49, 50, 12,
                0x5c5c5c, bigFont, 0, 6);
        // 坐标: 133,51
        cursorSprite2.drawSprite(
                graphics,
                11 + groupIds[compressedLevels[0][0]], 
                0, 
                133, 51);
        Engine.drawButtonPair(
                leftButton,
                cursorSprite,
                79, 55,
                85,
                selectedIndex == 0);

        if (redraw || selectedIndex == 7 || hy != 0) {
            // The panel grows 9 pixels per hint label; with 4 labels it is 84 pixels tall.
            int panelHeight = 48 + (9 * Engine.hintLabels.length);
            drawPanel(
                0x5c5c5c, 0x189cef, 
                getString(1, 115 + compressedLevels[1][0]),
                56, 202,
                149, panelHeight,
                16, bigFont, 0, 3,
                selectedIndex == 7);

            Engine.drawLevelCard(71, 218, Engine.glyphTable[compressedLevels[1][0]], null);
            Engine.drawButtonPair(
                    leftButton,
                    cursorSprite,
                    57, 210,
                    145,
                    selectedIndex == 7);
        }

        if (hl || redraw || (selectedIndex > 0 && selectedIndex < 7)) {
            // 0x3050 is 0x1010 | 0x2040, so colors change only when one of the two value masks is
            // pressed while a color row is selected.
            boolean arr = (keyState & 0x0000003050) != 0
                    && selectedIndex > 0
                    && selectedIndex < 7;
            drawPresetMenu(list, arr, hl | redraw);
        }

        if (Engine.confirming) {
            Engine.advanceMenu(2);

            String ensureNotice = Engine.getString(1, 183);
            bigFont.wrapText(ensureNotice, 220);

            // The dialog height is the wrapped line count times the line height plus 6, read right
            // after wrapText on the notice. The shift binds after the subtraction, so 3 lines of
            // 14 pixels give 48 and y = (320 - 48) / 2 = 136.
            int angle = ItemList.lineCount * bigFont.lineHeight() + 6;
            int bx = 320 - angle >> 1;

            Engine.drawFrame(0x189cef, 6, bx, 228, angle);
            Engine.drawFrame(0x5c5c5c, 7, bx + 1, 226, angle - 2);
            bigFont.drawText(graphics, ensureNotice, 120, bx + 4, 17);
            Engine.advanceMenu(1);
        }

        // Clearing redraw here makes each full repaint last exactly one frame.
        redraw = false;
    }

    /**
     * Counts up to 4 use the word strings 193 to 196, so 3 gives string 195; larger counts are
     * printed as digits.
     */
    private static String formatStepCount(int count) {
        if (count <= 4) {
            return getString(1, 193 + count - 1);
        }
        return String.valueOf(count);
    }

    /**
     * Shows five stage rows of three cells, starting at levelC and capped at row 52, with a
     * bracket around currentStage.
     */
    private static void drawStageMap() {
        int panelX = 107;
        int panelY = 60;
        final int panelWidth = 131;
        final int panelHeight = 120;
        final int rowHeight = 23;
        final int rowsVisible = 5;
        final int columns = 3;
        drawFrame(0x189cef, panelX, panelY, panelWidth, panelHeight);
        drawFrame(0x98a5a5, panelX + 1, panelY + 1, panelWidth - 2, panelHeight - 2);
        final int startRow = levelC;
        int endRow = startRow + rowsVisible;
        if (endRow > 52) {
            endRow = 52;
        }
        for (int row = startRow; row < endRow; row++) {
            int rowY = panelY + 3 + (row - startRow) * rowHeight;
            for (int col = 0; col < columns; col++) {
                int color;
                if (row == currentStage) {
                    color = 0x189cef;
                } else if ((row * columns + col) <= (currentStage * columns + currentSlot)) {
                    color = 0;
                } else {
                    color = 0x5c5c5c;
                }

                drawFrame(color, 166 + col * 24 - 1, rowY - 1, 23, 23);
                graphics.setColor(0x98a5a5);
                graphics.drawRect(166 + col * 24 - 1, rowY - 1, 23, 23);

                if (row >= 0 && levelLayout[row][col] >= 0) {
                    int icon = itemIconIds[levelLayout[row][col]];
                    borderFrame.drawSprite(graphics, icon, 0, 166 + col * 24, rowY);
                }
            }

            if (row >= 0) {
                String text = (new StringBuffer()
                        .append("第").append(row + 1)
                        .append(getString(1, 110)))
                        .toString();
                bigFont.drawText(graphics, text, 137, rowY + 2, 17);
            }
        }

        // The bracket follows currentStage relative to the first visible row, at 23 pixels per
        // row.
        int highlightY = panelY + 3 + (currentStage - startRow) * rowHeight - 1;
        drawFrame(0x189cef, panelX - 4, highlightY - 1, 4, 26);
        drawFrame(0x189cef, panelX + panelWidth, highlightY - 1, 4, 26);
        graphics.setColor(0xffff00);
        graphics.drawRect(panelX - 3, highlightY, panelWidth + 5, rowHeight);
    }

    /**
     * Copies buttonState into currentScreen, then draws the name, group, rating and energy bar.
     */
    private static void drawStatsView() {
        Engine.currentScreen = Engine.buttonState;
        final int panelX = 10;
        final int panelY = 127;
        final int infoHeight = 59;
        Engine.drawPanel(
                0x98a5a5,
                0x189cef,
                Engine.playerName,
                panelX, panelY,
                90, infoHeight,
                10, smallFont, 0, 3,
                false);
        final int nameY = panelY + 13; // 第二行
        Engine.drawLabel(Engine.itemNames[Engine.buttonState], 15, nameY, 52, 11, 0x5c5c5c, bigFont, 0, 6);
        Engine.cursorSprite2.drawSprite(
                Engine.graphics,
                11 + Engine.buttonState,
                0,
                52, nameY + 1);

        Engine.drawLabel(
                Engine.getString(1, 108) + ": " + Engine.ratingFromTicks(checksum),
                11,
                nameY + 13,
                88, 18,
                0x5c5c5c, bigFont, 0, 6);

        Engine.drawLabel(
                Engine.getString(1, 109), 
                11, 
                nameY + 33, 
                88, 11,
                0x5c5c5c, bigFont, 0, 6);

        Engine.drawFrame(
                0x5c5c5c, 
                48, 
                nameY + 35, 
                48,
                7);
        // The fill is 46 * energy / 100 pixels inside the 48-pixel frame: energy 50 gives 23, and
        // 100 fills the whole inner width.
        Engine.drawFrame(
                0xeaff00, 
                49, 
                nameY + 36, 
                46 * Engine.energy / 100,
                5);
    }

    /**
     * Maps actionState to a message: 0, 1 and 2 use strings 172, 175 and 174 from table 1, and 3
     * uses string 23 from table 0. Any other value draws nothing.
     */
    private static void drawMessagePopup() {
        int dia = -1;
        int bonusId = 1;
        switch (Engine.actionState) {
            case 0:
                dia = 172;
                break;
            case 1:
                dia = 175;
                break;
            case 2:
                dia = 174;
                break;
            case 3:
                dia = 23;
                bonusId = 0;
                break;
        }
        if (dia != -1) {
            Engine.advanceMenu(2);
            String dialogText = Engine.getString(bonusId, dia);
            bigFont.wrapText(dialogText, 220);
            int s = ItemList.lineCount * bigFont.lineHeight() + 6;
            // Centered vertically, then shifted up by a net 9 pixels. For a 48-pixel box: 136 + 6
            // - 15 = 127.
            int bx = (320 - s >> 1) + 6;
            bx = bx - 15;

            Engine.drawFrame(0x189cef, 6, bx, 228, s);
            Engine.drawFrame(0x5c5c5c, 7, bx + 1, 226, s - 2);
            bigFont.drawText(graphics, dialogText, 120, bx + 4, 17);
            Engine.advanceMenu(1);
        }
    }

    /**
     * Collects the non-empty columns of the current stage and lets the player pick one. It draws
     * before reading keys, so the cursor shows the previous frame's position.
     */
    private static void updateSlotPicker() {
        int validColumn = 0;
        for (int i = 0; i < 3; i++) {
            if (levelLayout[currentStage][i] != -1) {
                validColumn++;
            }
        }
        int[] slots = new int[validColumn];
        int tmp = 0;
        for (int i = 0; i < 3; i++) {
            if (levelLayout[currentStage][i] != -1) {
                slots[tmp++] = i;
            }
        }

        // 边框
        int topY = 56;
        // With two options, the cursor sits at 56 + 62 - 23 = 95 or at 56 + 62 + 24 = 142, chosen
        // by frame.
        int boxHeight = 125;
        Engine.drawFrame(0x98a5a5, 0, topY, 240, boxHeight);
        Engine.drawFrame(0x189cef, 0, topY + 1, 240, boxHeight - 2);

        if (validColumn == 1) {
            if (actionState == -1) {
                Engine.cursorSprite2.drawSprite(Engine.graphics, 34 - 1, 0, 16, 118);
            }
            // Option names come from string 143 plus the item id.
            Engine.labelFont.drawString(Engine.graphics, getString(1, 127 + 16 + levelLayout[currentStage][slots[0]]), 22, 118, 6);
        } else if (validColumn == 2) {
            if (actionState == -1) {
                if (frame == 0) {
                    Engine.cursorSprite2.drawSprite(Engine.graphics, 34 - 1, 0, 16, boxHeight / 2 - 23 + topY);
                } else {
                    Engine.cursorSprite2.drawSprite(Engine.graphics, 34 - 1, 0, 16, boxHeight / 2 + 24 + topY);
                }
                
            }
            Engine.labelFont.drawString(Engine.graphics, getString(1, 127 + 16 +  levelLayout[currentStage][slots[0]]), 22, topY + 31, 20);
            Engine.labelFont.drawString(Engine.graphics, getString(1, 127 + 16 + levelLayout[currentStage][slots[1]]), 22, topY + 78, 20);
        } else {
            // Zero or three options set lastGesture to -1 and draw nothing.
            lastGesture = -1;
        }

        // Movement wraps within the options and works only while no popup is active; with one
        // option, frame stays 0.
        if ((keyState & 0x900) != 0 && actionState == -1) {
            if (frame >= validColumn - 1) {
                frame = 0;
            } else {
                frame++;
            }
        } else if ((keyState & 0x404) != 0 && actionState == -1) {
            if (frame <= 0) {
                frame = validColumn - 1;
            } else {
                frame--;
            }
        } else if ((keyState & 0x14020) != 0) {
            int select = levelLayout[currentStage][slots[frame]];
            // Item 13 is never blocked. For any other item, a rating above floorPoints[item][2]
            // opens popup 2 instead of selecting. Once that popup is showing, confirm changes
            // nothing.
            if (select != 13 && actionState == -1 && Engine.ratingFromTicks(checksum) > floorPoints[select][2]) {
                actionState = 2;
            } else if (actionState != 2) {
                currentSlot = (byte) slots[frame];
                frame = 0;
                lastGesture = (byte) 1;
            }
        } else if ((keyState & 0x8000) != 0) {
            if (actionState == -1) {
                lastGesture = (byte) -1;
            }
        }
    }

    /**
     * A three-option menu (strings 93 to 95) with lastCommand wrapping from 0 to 2. Confirm opens
     * popup 3, and 0x8000 clears it.
     */
    private static void updateSubMenu() {
        // 边框
        Engine.drawFrame(0x98a5a5, 0, 84, 240, 105);
        Engine.drawFrame(0x189cef, 0, 85, 240, 103);

        int fh = smallFont.charHeight(0) + 8;
        smallFont.setStyle(1);
        smallFont.drawString(Engine.graphics, getString(1, 184), 120, 100, 17);
        smallFont.setStyle(0);
        for (int i = 0; i < 3; i++) {
            String text = getString(1, 93 +  i);
            if (i == lastCommand) {
                // The cursor is placed 3 pixels left of the centered text. A text 60 pixels wide
                // starts at (240 - 60) / 2 = 90, so the sprite is drawn at 87.
                int pw = (240 - smallFont.stringWidth(text)) >> 1;
                cursorSprite2.drawSprite(Engine.graphics, 34 - 1, 0, pw - 3, 109 + i * fh + 10);
                smallFont.setStyle(1);
            }
            smallFont.drawString(Engine.graphics, text, 120, 109 + i * fh + 20, 3);
            smallFont.setStyle(0);
        }
        if ((keyState & 0x900) != 0) {
            // While popup 3 is shown, the movement bits are removed from keysHeld and lastCommand
            // stays unchanged.
            if (actionState == 3) {
                Engine.keysHeld &= ~0x900;
                return;
            }
            if (lastCommand >= 2) {
                lastCommand = 0;
                return;
            }
            lastCommand++;
        } else if ((keyState & 0x404) != 0) {
            if (actionState == 3) {
                Engine.keysHeld &= ~0x404;
                return;
            }
            if (lastCommand <= 0) {
                lastCommand = 2;
                return;
            }
            lastCommand--;
        } else if ((keyState & 0x14020) != 0) {
            actionState = 3;
        } else if ((keyState & 0x8000) != 0) {
            actionState = -1;
        }
    }

}
