/*
 * Draws and drives menu screens on a 240-pixel-wide canvas: a help menu with three text screens
 * and a paged screen, a confirmation dialog, an item and difficulty picker, and the shared list,
 * soft key, progress bar and number pad drawing. All state is static and shared between handlers
 * that run once per frame. Each handler reads the key bits in keyState and draws into graphics
 * only while redraw is set, usually clearing it afterwards so later frames skip the full repaint.
 * Handlers return small codes (an item index or a negative value) that callers turn into phase or
 * screen changes. Menu positions can be pushed and popped through parallel arrays so a submenu can
 * restore its parent's selection.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Engine<p>
 * Main canvas: menus and screens<p>
 */
public final class Engine extends FullCn implements Runnable
{
	static int[] groupIds;
	static String[] descriptions;
	static int[] colorTable;
	static int[][] dataTables;
	static int[] settings;
	static String[] textLines;
	static int[] offsets;
	public static int choiceIndex;
	static int elapsedTime;
	private static int[] keyMap;
	/** current page of the paged help screen */
	private static int keyState3;
	/** number of pages of the paged help screen */
	private static int bgOffset;
	static int level;
	static String statusText;
	private static int[] positions;
	private static boolean busy;
	private static ItemCursor currentMenu;
	static byte[][] entryData;
	static Graphics graphics;
	private static Player[] players;
	/** sub screen of the help menu, 0 = the menu itself */
	static int phase;
	/**
	 * Drawn at y 22 by drawBackgroundScreen, so partial menu repaints copy strips out of it with a
	 * 22-pixel vertical shift.
	 */
	private static Image backgroundImage;
	public static ItemList smallFont;
	public static ItemList labelFont;
	public static ItemList bigFont;
	public static ItemList backdrop;
	public static ItemList borderFrame;
	public static ItemList cursorSprite2;
	/** key bits of the current frame */
	static int keyState;
	/** current screen */
	static int screenId;
	public static int difficulty;
	public static int[] currentItems;
	public static int[] flags;
	/** first visible item of a scrolling menu */
	public static int scrollPos;
	/** current menu item */
	public static int selectedIndex;
	/** menu items that cannot be selected */
	private static int[] lockedSlots;
	/** menu item labels */
	private static String[] dialogLabels;
	/** menu title */
	public static String buildTag;
	/** key bits that move the selection back */
	private static int moveCount;
	/** key bits that move the selection forward */
	private static int actionTimer;
	/** depth of the saved menu position stack */
	private static int faultCount;
	/** saved selected items */
	private static int[] lastScores;
	/** saved scroll positions */
	private static int[] itemPrices;
	/**
	 * Arrow cursors, created lazily by a scrollable menu list and set back to null when that list
	 * returns a choice or -2, so the next scrollable list builds fresh ones.
	 */
	private static ItemCursor leftButton;
	private static ItemCursor rightButton;
	private static Image[] iconImages;
	public static int bestScore;
	public static int bonusPoints;
	public static int modeValue;
	static ItemList[] itemLists;
	public static int firstValue;
	public static int secondValue;
	public static int thirdValue;
	public static int fourthValue;
	static int currentLevel;
	static int[][] levelTable;
	/** the screen has to be drawn again */
	public static boolean redraw;
	static int resultValue;
	static String[] lastLabels;
	static String[][] lastHintSets;
	static int[] menuSelections;
	static int[] menuModes;
	static int[] specialKeyId;

	/** returns -1 when the back key is pressed, else 0 */
	private static int showTextScreen()
	{
		// The whole page is painted only on the first frame after redraw is set, and clearing
		// redraw below keeps later frames from repainting. The font spacing is raised and then
		// lowered again because smallFont is shared by every screen.
		if (redraw) {
			drawGradientBg();
			drawTitledScreen(getString(0, 70), 2, -1, null);
			smallFont.setSpacing(smallFont.getSpacing() + 1);
			smallFont.setStyle(0);
			smallFont.drawWrapped(graphics, getString(0, 71), 120, 65, 17, 214);
			smallFont.setStyle(1);
			smallFont.drawTextOutline(graphics, getString(0, 72), 103, 122, 0);
			smallFont.setSpacing(smallFont.getSpacing() - 1);
		}
		// On the back key, redraw is left set and the style reset to 0; the caller sets redraw
		// again when it returns to the help menu.
		if ((keyState & 0x8000) != 0) {
			smallFont.setStyle(0);
			return -1;
		}
		redraw = false;
		return 0;
	}

	/** returns -1 when the back key is pressed, else 0 */
	private static int reportPersonalRecords()
	{
		if (redraw) {
			drawGradientBg();
			drawTitledScreen(getString(0, 75), 2, -1, null);
			smallFont.setSpacing(smallFont.getSpacing() + 1);
			smallFont.setStyle(1);
			smallFont.drawWrapped(graphics, getString(0, 77), 13, 81, 0, 214);
			smallFont.setStyle(1);
			smallFont.drawTextOutline(graphics, getString(0, 79), 13, 153, 0);
			smallFont.setSpacing(smallFont.getSpacing() - 1);
		}
		if ((keyState & 0x8000) != 0) {
			smallFont.setStyle(0);
			return -1;
		}
		redraw = false;
		return 0;
	}

	/** returns -1 when the back key is pressed, else 0 */
	private static int initPersonalRecords()
	{
		if (redraw) {
			drawGradientBg();
			drawTitledScreen(getString(0, 76), 2, -1, null);
			smallFont.setSpacing(smallFont.getSpacing() + 1);
			smallFont.setStyle(1);
			smallFont.drawTextOutline(graphics, getString(0, 78), 120, 122, 3);
			smallFont.setSpacing(smallFont.getSpacing() - 1);
		}
		if ((keyState & 0x8000) != 0) {
			smallFont.setStyle(0);
			return -1;
		}
		redraw = false;
		return 0;
	}

	public static void initOtherFeats()
	{
		// Builds a four-item menu whose order fixes the phases in updateInfoMenu: item 0 gives
		// phase 1, item 1 phase 2, item 2 the paged screen and item 3 the text screen.
		setMenu(new String[] {
				getString(0, 75),
				getString(0, 76),
				getString(0, 26),
				getString(0, 70)
		}, new String[][] { null, null, null, null }, new int[] { 0, 0, 0, 0 }, new int[] { 0, 0, 0, 0 }, 0, null);
		phase = 0;
		// Screen 7 is switched to 9, which makes the help menu draw over the background screen at
		// full width.
		if (screenId == 7) {
			screenId = 9;
		}
		redraw = true;
	}

	/** help menu and its sub screens; returns -1 when the menu is left */
	public static int updateInfoMenu()
	{
		int choice = 0;

		if (phase == 0) {
			if (redraw) {
				if (screenId == 9) {
					drawBackgroundScreen(getString(0, 73), 2, 3);
				} else {
					drawTitledScreen(getString(0, 73), 2, 3, null);
				}
			}
			// Screen 9 uses a menu width of 240, other screens 176. A -2 result leaves the menu,
			// and an index n opens phase n + 1 with a full repaint.
			if ((choice = updateMenu(-1, 150, 20, screenId == 9 ? 240 : 176, redraw)) == -2) {
				phase = 0;
				exitMenu();
				return -1;
			} else if (choice >= 0) {
				phase = choice + 1;
				redraw = true;
				return 0;
			} else if (screenId == 9) {
				redraw = false;
			}
		} else {
			if (phase == 1) {
				choice = reportPersonalRecords();
			} else if (phase == 2) {
				choice = initPersonalRecords();
			} else if (phase == 3) {
				choice = getColumnCount();
			} else {
				choice = showTextScreen();
			}
			// Any sub screen returning -1 sends control back to the menu and forces it to repaint.
			if (choice == -1) {
				phase = 0;
				redraw = true;
			}
		}
		return 0;
	}

	private static void initConfirmation()
	{
		if (redraw) {
			drawBackgroundScreen(getString(1, 10), 2, -1);
		}
		// A -2 result exits, returns to the menu and requests screen 1. A -4 result on item 0
		// always stops the current sound, and starts sound 5 only while flags[0] is 0.
		int choice = updateMenu(4, 56, 27, 240, false);
		redraw = false;
		if (choice == -2) {
			exitMenu();
			returnToMenu(false);
			requestScreen(true, 1);
			return;
		} else if (choice == -4 && selectedIndex == 0) {
			if (flags[selectedIndex] == 0) {
				stopSound();
				playSound(5);
				return;
			} else {
				stopSound();
			}
		}
	}

	/** paged help screen, left and right keys turn the page */
	private static int getColumnCount()
	{
		if ((keyState & 0x8000) != 0) {
			keyState3 = 0;
			return -1;
		}
		// The 0x1010 bits turn back a page and the rest of the 0x3050 mask turns forward. Adding
		// bgOffset before the modulo keeps the page from going negative: with 4 pages, going back
		// from page 0 gives (4 - 1) % 4 = 3.
		if ((keyState & 0x3050) != 0) {
			redraw = true;
			if ((keyState & 0x1010) != 0) {
				keyState3--;
			} else {
				keyState3++;
			}
			keyState3 = (bgOffset + keyState3) % bgOffset;
		}
		if (redraw) {
			// isSelected(2) and isSelected(1) bracket the repaint, so the page is drawn between
			// the two calls.
			isSelected(2);
			drawFrame(2567742, 0, 0, 240, 320);
			drawTitledScreen(getString(0, 26), 2, -1, null);
			drawFrame(1613039, 15, 38, 210, 88);
			bigFont.drawWrapped(graphics, getString(0, 36 + keyState3), 120, 82, 3, 202);
			// Pages 2 and later use index page - 1, so pages 1 and 2 both show indicator 1.
			drawPageIndicator(140, keyState3 >= 2 ? keyState3 - 1 : keyState3);
			smallFont.drawText(graphics, (keyState3 + 1) + "/" + (bgOffset), 204, 231, 0);
			isSelected(1);
			redraw = false;
		}
		// The two arrow cells are cleared and stepped every frame, not only on redraw, so they
		// keep animating while the page is idle.
		drawFrame(2567742, 27, 188, 10, 10);
		leftButton.step(27, 193);
		drawFrame(2567742, 205, 188, 10, 10);
		rightButton.step(213, 193);
		return 0;
	}

	public static void drawPageIndicator(int offsetY, int index)
	{
		// The marker position depends on the index. Case 0 puts it next to the pad, and cases 1
		// and 2 put it near the bottom of the 148-pixel box. Any other index leaves everything at
		// 0.
		drawFrameBox(62, offsetY, 116, 148);
		int padX = 0;
		int padY = 0;
		int markX = 0;
		int markY = 0;

		switch (index) {
			case 0:
				padX = 120;
				padY = offsetY + 111 - 2;
				markX = 121;
				markY = padY;
				break;
			case 1:
				padX = 120;
				padY = offsetY + 33 + 2;
				markX = 120;
				markY = offsetY + 148 - 12;
				break;
			case 2:
				padX = 104;
				padY = offsetY + 60;
				markX = 156;
				markY = offsetY + 148 - 12;
				break;
			default:
				break;
		}
		drawNumberPad(padX, padY, index, -1, 0, 0, 0, true);
		graphics.setColor(16755989);
		graphics.fillArc(markX - 14, markY - 13, 28, 28, 0, 360);
		smallFont.drawText(graphics, getString(0, 12), markX, markY + 10, 3);
	}

	/**
	 * Draws a double outer border, a double inner column inset 17 pixels from each side, a double
	 * band inset 41 pixels vertically, and one-pixel centre lines across and down.
	 */
	private static void drawFrameBox(int offsetX, int offsetY, int width, int height)
	{
		graphics.setColor(16777215);
		graphics.drawRect(offsetX, offsetY, width - 1, height - 1);
		graphics.drawRect(offsetX + 1, offsetY + 1, width - 3, height - 3);
		graphics.drawRect(offsetX + 17, offsetY, width - 34 - 1, height - 1);
		graphics.drawRect(offsetX + 18, offsetY, width - 36 - 1, height - 1);
		graphics.drawRect(offsetX + 17, offsetY + 41, width - 34 - 1, height - 82);
		graphics.drawRect(offsetX + 18, offsetY + 42, width - 36 - 1, height - 84);
		graphics.drawRect(offsetX + width / 2 - 1, offsetY + 42, 1, height - 84 - 1);
		graphics.drawRect(offsetX, offsetY + height / 2 - 1, width - 1, 1);
	}

	/** draws a 3x3 pad of the digits 1 to 9 */
	public static void drawNumberPad(int offsetX, int offsetY, int mode, int highlight, int pad1, int pad2, int pad3, boolean isNest)
	{
		// Mode 2 uses the big font with a 16-pixel cell pitch and 7-pixel discs. Other modes use
		// the small font with a 24-pixel pitch and 11-pixel discs.
		ItemList font = mode == 2 ? bigFont : smallFont;
		int size = mode == 2 ? 16 : 24;
		int radius = mode == 2 ? 7 : 11;

		int[] gridX = { offsetX - size, offsetX, offsetX + size };
		// The top and bottom rows are pulled 2 pixels towards the middle, and pad1 to pad3 shift
		// each row on its own.
		int[] gridY = { offsetY - size + 2 + pad1, offsetY + pad2, offsetY + size - 2 + pad3 };

		graphics.setColor(16755989);
		for (int i = 0; i < 9; ++i) {
			// Mode 0 draws eight tiles (ids 22 to 29) and leaves the centre cell empty. From i = 4
			// on, the cell index is i + 1, so i = 4 lands on cell 5 (column 2, row 1). highlight
			// is compared as a tile id, so highlight 24 restyles tile i = 2.
			if (mode == 0) {
				if (i < 8) {
					if (highlight != -1 && (i == highlight - 22)) {
						cursorSprite2.setStyle(1);
					}
					cursorSprite2.drawTile(graphics, 22 + i, 0, gridX[(i >= 4 ? i + 1 : i) % 3], gridY[(i >= 4 ? i + 1 : i) / 3]);
					cursorSprite2.setStyle(0);
				}
			} else {
				graphics.fillArc(gridX[i % 3] - radius, gridY[i / 3] - radius, 2 * radius, 2 * radius, 0, 360);
			}
			// Digit labels always use the plain 3x3 layout, and the centre digit 5 is drawn only
			// when isNest is true.
			if ((i + 1 != 5) || isNest) {
				font.drawText(graphics, String.valueOf(i + 1), gridX[i % 3], gridY[i / 3] + 8, 3);
			}
		}
	}

	private static void initDifficulty()
	{
		if (redraw) {
			drawBackgroundScreen(getString(1, 82), 2, 1);
		}
		int choice;
		// On -4, difficulty 5 copies the first five selections into currentItems. Difficulty 6
		// copies selections 1 to 5, after reloading the level row into selections 3 to 5 when item
		// 0 changed.
		if ((choice = updateMenu(4, 48, 23, 240, true)) == -4) {
			if (difficulty == 5) {
				System.arraycopy(menuSelections, 0, currentItems, 0, 5);
			} else if (difficulty == 6) {
				if (selectedIndex == 0) {
					currentLevel = menuSelections[0];
					menuSelections[3] = levelTable[currentLevel][1];
					menuSelections[4] = levelTable[currentLevel][2];
					menuSelections[5] = levelTable[currentLevel][0];
					// Level 13 passes null as the last setMenu argument, and other levels pass {3,
					// 4, 5}.
					if (currentLevel == 13) {
						specialKeyId = null;
					} else {
						specialKeyId = new int[] { 3, 4, 5 };
					}
					setMenu(lastLabels, lastHintSets, menuSelections, menuModes, 0, specialKeyId);
				}
				System.arraycopy(menuSelections, 1, currentItems, 0, 5);
			}
			redraw = true;
		}
		if (redraw) {
			int width = iconImages[currentItems[4]].getWidth();
			int height2 = iconImages[currentItems[4]].getHeight();
			// Centres the icon, with 10 pixels of bars, in a 147-pixel band starting at y 157. For
			// example, an icon 67 high gives 157 + (147 - 77) / 2 = 192.
			int top = 114 + 43 + ((147 - (10 + height2)) / 2);
			int width2 = 240;
			int left = (width2 - width) / 2;
			if (difficulty == 5) {
				drawFrame(0, left, top, width, 5);
				top += 5;
				graphics.drawImage(iconImages[currentItems[4]], left, top, 0);
				drawFrame(0, left, top + iconImages[currentItems[4]].getHeight(), width, 5);
			} else if (difficulty == 6) {
				int lineHeight = smallFont.itemHeight(0) + 12;
				int top2 = 114 + 43 + (124 - height2 - lineHeight) / 2 + 23;
				drawFrame(0, left - 1, top2 - 12, width + 2, height2 + 2);
				int height3 = levelTable[currentLevel][isDoubleMode() ? 4 : 3];
				// String 198 is used for counts above 1 and 197 otherwise, so the label text
				// follows the count. isDoubleMode selects column 4 of the level row instead of
				// column 3.
				int id = height3 > 1 ? 198 : 197;
				drawLabel(height3 + " " + getString(1, id), 0, top2 + 60, width2, lineHeight, 6052956, smallFont, 0, 3);
				graphics.drawImage(iconImages[currentItems[4]], left, top2 - 11, 0);
			}
			redraw = false;
		}
		// A -3 result leaves to the save screen in mode 5 or the level menu in mode 6, and -2
		// returns to the menu.
		if (choice == -3) {
			if (difficulty == 5) {
				exitMenu();
				initSaveGame();
				return;
			} else if (difficulty == 6) {
				exitMenu();
				initLevelMenu2();
				return;
			}
		} else if (choice == -2) {
			exitMenu();
			returnToMenu(true);
		}
	}

	/** draws the two arrow buttons, animated or as still tiles */
	private static void drawButtonPair(ItemCursor leftCursor, ItemCursor rightCursor, int offsetX, int offsetY, int width, boolean isFlag)
	{
		// When isFlag is set the cursors are stepped (animated). Otherwise only their current tile
		// is drawn. The right arrow sits at offsetX + width + 2.
		if (isFlag) {
			leftCursor.step(offsetX - 3, offsetY);
			rightCursor.step(offsetX - 3 + width + 0 + 5, offsetY);
			return;
		}
		leftCursor.list.drawTile(graphics, leftCursor.itemIndex, 0, offsetX - 3, offsetY);
		rightCursor.list.drawTile(graphics, rightCursor.itemIndex, 0, offsetX - 3 + width + 0 + 5, offsetY);
	}

	private static void drawMenuItem(String label, String[] itemLabel, int labelAlign, int offsetY, int posX, int width, int currentSubId, boolean lastSubId, boolean isItem)
	{
		int width2 = 2;
		// Besides a full redraw, a row with a value and lastSubId set is repainted every frame so
		// its arrows keep animating.
		if (redraw || itemLabel != null && lastSubId) {
			drawFrame(lastSubId ? 1613039 : 6052956, (240 - posX) >> 1, offsetY - 5, posX, 22);
			smallFont.setStyle(0);
			if (label != null) {
				smallFont.setStyle(0);
				int modeTemp = 4;
				// A labelAlign of -1 anchors the label at x 120 and makes width2 = 120 - width -
				// 5. For example, a width of 60 gives width2 55 and centres the value at 240 - 55
				// - 30 = 155.
				if (labelAlign == -1) {
					labelAlign = 120;
					modeTemp = 17;
					width2 = 120 - width - 5;
				}
				smallFont.drawText(graphics, label, labelAlign, offsetY + 1, modeTemp);
			}
			if (itemLabel != null) {
				if (!isItem) {
					drawButtonPair(leftButton, rightButton, 240 - width2 - width, offsetY + 4, width, lastSubId);
				}
				smallFont.setStyle(1);
				int labelAlign2 = 240 - width2 - width / 2;
				smallFont.drawText(graphics, itemLabel[currentSubId], labelAlign2, offsetY + 1, 17);
			}
		}
	}

	/** type bit 1 enables moving with left/right keys, bit 2 with up/down keys */
	private static void setMenuItems(int type, String[] labels, String title, int[] locked)
	{
		dialogLabels = labels;
		buildTag = title;
		lockedSlots = locked;
		selectedIndex = 0;
		moveCount = 0;
		actionTimer = 0;
		scrollPos = 0;
		// The masks are ORed, so type 3 enables both key pairs. moveCount steps the selection by
		// -1 and actionTimer by +1 in updateMenuList.
		if ((type & 1) != 0) {
			moveCount |= 0x404;
			actionTimer |= 0x900;
		}
		if ((type & 2) != 0) {
			moveCount |= 0x1010;
			actionTimer |= 0x2040;
		}
	}

	private static void clearMenuItems()
	{
		dialogLabels = null;
		buildTag = null;
		lockedSlots = null;
	}

	private static void resetMenuStack()
	{
		faultCount = 0;
		lastScores[0] = 0;
		itemPrices[0] = 0;
	}

	/** saves the current menu position */
	public static void nextFrame()
	{
		// Pushes onto parallel stacks. Every drawHints call must pair with an earlier nextFrame
		// call, and the depth must stay within the array lengths.
		lastScores[faultCount] = selectedIndex;
		itemPrices[faultCount] = scrollPos;
		faultCount++;
	}

	/** restores the last saved menu position */
	public static void drawHints()
	{
		faultCount--;
		selectedIndex = lastScores[faultCount];
		scrollPos = itemPrices[faultCount];
	}

	static void drawTitledScreen(String title, int rightKey, int leftKey, String submenuHelpMsg)
	{
		if (borderFrame != null) {
			borderFrame.drawTile(graphics, 0, 0, 0, 0);
		}

		if (title != null) {
			// The title is centred on the 240-pixel width, using its measured width in labelFont.
			int labelOffsetX = (240 - labelFont.measureWidth(title)) / 2;
			labelFont.drawText(graphics, title, labelOffsetX, 1, 0);
		}

		drawSoftKeys(rightKey, leftKey, true);
		if (submenuHelpMsg != null) {
			// The optional help message is wrapped inside a 40-pixel band at y 134, with the same
			// temporary spacing change as the text screens.
			drawFrame(1613039, 0, 134, 240, 40);
			smallFont.setSpacing(smallFont.getSpacing() + 1);
			smallFont.drawWrapped(graphics, submenuHelpMsg, 120, 154, 3, 240);
			smallFont.setSpacing(smallFont.getSpacing() - 1);
		}
	}

	static void drawBackgroundScreen(String title, int rightKey, int leftKey)
	{
		// Background choice, in priority order: the track image offset by the camera on screen 36
		// in state 3, then the background image, then the backdrop tile, then a plain fill.
		if (screenId == 36 && GameLogic.state == 3) {
			graphics.drawImage(Scene.trackImage, -Scene.cameraX, -Scene.cameraY, 0);
		} else if (backgroundImage != null) {
			graphics.drawImage(backgroundImage, 0, 22, 0);
		} else if (backdrop != null) {
			backdrop.drawTile(graphics, 0, 0, 22, 0, 0, 0);
		} else {
			drawFrame(14668239, 0, 0, 240, 320);
		}
		drawTitledScreen(title, rightKey, leftKey, null);
	}

	/**
	 * Handles keys of the current menu and draws it.
	 * Returns the chosen item, -2 on back, -3 when the selection moved, else -1.
	 */
	private static int updateMenuList(boolean withArrows, int labelOffsetX, int labelOffsetY)
	{
		int itemSize = dialogLabels.length;
		// More than six items with arrows enabled makes a six-row scrolling window. Without
		// arrows, nothing is drawn here and only keys are handled.
		boolean scrollable = itemSize > 6 && withArrows;
		int itemHeight = scrollable ? 6 : itemSize;
		int offsetY = 100;
		int increment = 0;
		boolean result = true;
		if ((keyState & moveCount) != 0) {
			increment = -1;
		} else if ((keyState & actionTimer) != 0) {
			increment = 1;
		}
		int menu = -1;
		// A move runs when a step key is pressed, when there is no selection yet, or when the
		// selection sits on the first locked slot. With no key, the step defaults to +1.
		if (increment != 0 || selectedIndex == -1 || lockedSlots != null && lockedSlots[0] == selectedIndex) {
			if (selectedIndex == -1) {
				selectedIndex = 0;
			}
			if (increment == 0) {
				increment = 1;
			}
			// skip items that cannot be selected
			while (result) {
				selectedIndex += increment;
				if (selectedIndex == -1) {
					selectedIndex = dialogLabels.length - 1;
				} else if (selectedIndex == dialogLabels.length) {
					selectedIndex = 0;
				}
				result = false;
				if (lockedSlots != null) {
					for (int i = 0; i < lockedSlots.length; ++i) {
						if (result = lockedSlots[i] == selectedIndex) {
							break;
						}
					}
				}
			}
			// Keeps the selection inside the window. Moving up lowers scrollPos until it is below
			// the selection or reaches 0. Moving down raises it until the selection is less than 5
			// rows in, capped at length - 6. For example, with 10 items, scrollPos 0 and the
			// selection moving to 5, scrollPos becomes 1.
			if (scrollable) {
				while (selectedIndex <= scrollPos) {
					--scrollPos;
					if (scrollPos < 0) {
						scrollPos = 0;
						break;
					}
				}
				while (true) {
					if (selectedIndex - scrollPos < 5) {
						break;
					}
					if (++scrollPos > dialogLabels.length - 6) {
						scrollPos = dialogLabels.length - 6;
						break;
					}
				}
			}
			menu = -3;
		}

		// The confirm bits return the selection even if it moved in this frame. Back is ignored on
		// screen 7.
		if ((keyState & 0x14020) != 0) {
			if (scrollable) {
				rightButton = null;
				leftButton = null;
			}
			return selectedIndex;
		} else if ((keyState & 0x8000) != 0 && screenId != 7) {
			if (scrollable) {
				rightButton = null;
				leftButton = null;
			}
			return -2;
		}

		if (withArrows) {
			int mode = dialogLabels.length;
			int finalItem = scrollable ? scrollPos + itemHeight : mode;
			int itemOffsetY = offsetY + ((130 - itemHeight * 28) / 2);
			if (redraw) {
				drawBackgroundScreen(buildTag, labelOffsetX, labelOffsetY);
			} else if (menu == -3) {
				int top = itemOffsetY;
				int bottom = top + (finalItem - scrollPos) * 28;
				if (scrollable) {
					top = 53;
					bottom = 256;
				}
				int top2 = top - 22 - 0;
				int region = bottom - top;
				graphics.drawRegion(backgroundImage, 0, top2, 240, region, 0, 0, top, 0);
			}
			for (int i = scrollPos; i < finalItem; ++i) {
				int j = i - scrollPos;
				int itemOffsetY2 = itemOffsetY + j * 28;
				drawMenuRow(redraw || menu == -3, i, itemOffsetY2);
			}
		}

		if (scrollable) {
			if (menu != -3 && !redraw) {
				// On idle frames of a scrolling list, the strips behind both arrows are restored
				// before the arrows are stepped again.
				graphics.drawRegion(backgroundImage, 68, 31, 14, 12, 0, 68, 53, 0);
				graphics.drawRegion(backgroundImage, 68, 234, 14, 12, 0, 68, 256, 0);
			}
			if (leftButton == null) {
				leftButton = new ItemCursor(borderFrame, 5, 0);
				rightButton = new ItemCursor(borderFrame, 6, 0);
			}
			leftButton.step(74, 65);
			rightButton.step(74, 256);
		}

		return menu;
	}

	private static void drawMenuRow(boolean show, int itemIdx, int offsetY)
	{
		int offsetX = 5;
		if (show) {
			int i = borderFrame.findItem(2, 0);
			int h1 = borderFrame.itemHeight(i);
			int j = borderFrame.findItem(3, 0);
			int h2 = borderFrame.itemHeight(j);
			int w = borderFrame.itemWidth(j);
			int id = 3;
			// The selected row is indented 10 pixels, uses the highlight colour and tile 2, and
			// has its underline run to the screen edge.
			if (itemIdx == selectedIndex) {
				offsetX += 10;
				drawFrame(1613039, 15, offsetY, 130, h1);
				graphics.drawLine(15, offsetY + h1 + 1, 239, offsetY + h1 + 1);
				id = 2;
			} else {
				drawFrame(6052956, 5, offsetY, 130, h1);
				graphics.drawLine(5, offsetY + h2 + 1, 135 + w, offsetY + h2 + 1);
			}
			borderFrame.drawTile(graphics, id, 0, 130 + offsetX, offsetY);
		}
		if (show) {
			int posX = offsetX + 5;
			String str = dialogLabels[itemIdx];
			smallFont.drawText(graphics, str, posX, offsetY + 6, 20);
		}
	}

	/** progress is in percent, -1 draws a full bar */
	private static void drawProgressBar(int color, int offsetY, int width, int height, int progress)
	{
		int leftMargin = 240;
		int rightMargin = width;
		graphics.setColor(1613039);
		int offsetX = (leftMargin - rightMargin) / 2;
		graphics.drawLine(offsetX, offsetY - 2, offsetX + rightMargin, offsetY - 2);
		graphics.drawLine(offsetX, offsetY + height + 1, offsetX + rightMargin, offsetY + height + 1);
		int current = progress;
		if (current == -1) {
			current = 100;
		}
		// Width is scaled by percent. For example, width 200 and progress 50 give a 100-pixel bar
		// starting at x 20.
		int progressbarwidth = current * rightMargin / 100;
		drawFrame(color, offsetX, offsetY, progressbarwidth, height);
		if (screenId != 2 && redraw) {
			String str = getString(0, 9);
			smallFont.drawText(graphics, str, 120, 327, 33);
		}
	}

	/** key labels are string ids, -1 draws none */
	public static void drawSoftKeys(int rightKey, int leftKey, boolean drawBgSoftkeys)
	{
		// The soft key strip is drawn at y 320. When it is not drawn, screen 11 with a pending
		// scene screen gets a black band at y 300 instead.
		if (drawBgSoftkeys && borderFrame != null) {
			borderFrame.drawTile(graphics, 1, 0, 0, 320);
		} else if (Scene.pendingScreen != -1 && screenId == 11) {
			drawFrame(0, 0, 300, 240, 20);
		}
		smallFont.setStyle(0);
		int leftLabel = leftKey;
		int leftAlign = 36;
		int rightLabel = rightKey;
		int rightAlign = 40;
		if (leftLabel != -1) {
			String str = getString(0, leftLabel);
			smallFont.drawText(graphics, str, 2, 327, leftAlign);
		}
		if (rightLabel != -1) {
			String str2 = getString(0, rightLabel);
			smallFont.drawText(graphics, str2, 238, 327, rightAlign);
		}
	}

	private static void loadResultState()
	{
		// Fills the five result slots, taking slots 1 to 3 from flags 3, 1 and 2 in that order and
		// zeroing slots 0 and 4.
		currentItems[0] = 0;
		currentItems[1] = flags[3];
		currentItems[2] = flags[1];
		currentItems[3] = flags[2];
		currentItems[4] = 0;
	}

	/** picks two different values from 0 to 9 */
	private static void pickBonuses()
	{
		bestScore = randomInt(0, 9);
		// Redraws until the second value differs from the first. For example, if bestScore is 4,
		// bonusPoints can be any of 0 to 9 except 4.
		do {
			bonusPoints = randomInt(0, 9);
		} while (bonusPoints == bestScore);
		loadResultState();
		saveHint();
	}

}
