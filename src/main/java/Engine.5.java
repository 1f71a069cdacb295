/*
 * Runs the menu screens of a full-screen canvas: dispatching the main menu, scrolling a text
 * screen, picking items into one, two or four slots, and filling a slot list with random items and
 * label pairs. Every field and helper is static, so screens talk only through shared state:
 * keyState carries the buttons, graphics is the target, and redraw asks a screen to paint its
 * static parts once before it clears the flag. The picking screen keeps its progress in animStep,
 * choiceIndex and choices, then hands the result to assignSlots or saveHint. assignSlots writes
 * cellValues, keyBuffer and cellOptions, which drawSlotList later reads.
 */
import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All state lives in static fields, so only one engine state exists at a time.
 */
public final class Engine extends FullCn implements Runnable
{

	// Item tables, indexed by item.
	static String[] itemNames;
	static int[] frameDelays;                 // index into itemNames and the item icon frames
	static int[] itemCounts;
	static int[] itemCodes;
	/**
	 * Fixed caption per item; buildLabel also returns it for a row whose label family is -1.
	 */
	static String[] labels;
	static String[] difficultyLabels;
	/**
	 * Joined with aboutLabels as descriptions[family] + aboutLabels[rolled] to caption rolled
	 * rows.
	 */
	static String[] descriptions;
	static String[] aboutLabels;
	static int[] colorTable;                  // number of stars drawn for each item
	/**
	 * One entry per item, passed to drawLevelCard for the current and the first-picked item.
	 */
	static int[][] animationFrames;
	static int[] bonuses;
	static int[] extraCodes;
	static boolean inputSeen;
	public static int gameType;
	private static int idleTimer;
	private static int idleLimit;

	// Scrolling text screen state.
	static int frameCounter;                  // line height of the scrolling text
	static int coins;                         // scroll speed
	static String[] hintTexts;
	static int gameMode;                      // scroll offset in pixels
	static int columns;                       // 0 while the text still has to be prepared
	static int level;                         // first visible line
	static String appVersion;

	private static int pendingScreen;
	/**
	 * Third and fourth slot panels in the four-pick grid; leftButton and cursorSprite are the
	 * first and second.
	 */
	private static ItemCursor currentMenu;
	private static ItemCursor infoMenu;
	private static int loadStep;
	static InputStream resourceStream;
	// String resource table; fetched by id via getString(group, slot).
	static String[][] strings;                // [group][entry]
	static Graphics graphics;
	private static Player[] players;
	private static Thread gameThread;
	public static int frameTick;
	static int frameDelay;
	private static Image backgroundBuffer2;
	public static ItemList smallFont;
	public static ItemList bigFont;
	public static ItemList courtSprite;
	public static ItemList borderFrame;
	public static ItemList cursorSprite2;
	/**
	 * Both sprites always get the same animation and palette; updateAnim resets idle cursors onto
	 * A and plays the timed extra move from B.
	 */
	private static ItemList animSpriteA;
	private static ItemList animSpriteB;
	public static ItemList iconSprite;

	// Screens and controls
	static int keyState;                      // button state
	static int screenId;
	public static int difficulty;             // selected main menu entry
	public static int previousChoice;
	public static int choiceIndex;            // current list item
	/**
	 * skipLockedSlots moves choiceIndex past these entries, so an item already picked cannot be
	 * chosen twice.
	 */
	private static int[] lockedSlots;         // list items that cannot be chosen
	public static String buildTag;
	private static boolean inSubmenu;
	private static ItemCursor leftButton;
	private static ItemCursor cursorSprite;
	private static int animStep;              // first chosen item, -1 while none
	public static int bestScore;
	public static int bonusPoints;
	public static int altValue;
	public static int altValue2;
	private static int savedChoice;
	/**
	 * List row holding the first placed item; -1 until assignSlots picks a row at random.
	 */
	public static int cursor;
	/**
	 * Item per list row, -1 while the row is empty; assignSlots fills every empty row among the
	 * first m.
	 */
	public static int[] cellValues;
	/**
	 * Ten flags, one per item; 1 marks an item as used so findFreeSlot skips it.
	 */
	public static byte[] keyBuffer;
	/**
	 * Per row, the [family, rolled] label pair; assignSlots keeps these pairs distinct.
	 */
	public static byte[][] cellOptions;
	public static int columnCount;
	public static int elapsedTime;
	public static int returnSpeed;
	/**
	 * Items picked in four-pick mode in order, -1 for a free entry.
	 */
	public static int[] choices;
	public static boolean redraw;             // screen needs to be redrawn
	static int resultCode;
	private static int animCounter;
	static int scoreValue;

	public static final int CHOICE_NONE = -1;                  // no list item available
	/**
	 * Set inside handleSlotSelect after a pick changes the state, forcing a full repaint that same
	 * frame.
	 */
	private static final int CHOICE_REFRESH = -3;              // redraw screen
	public static final int CHOICE_CANCEL = -2;                // jumps to parent screen

	/**
	 * Runs one frame of the main menu: either the list, or a submenu entered through entry 13 that
	 * can only go back or quit.
	 */
	private static void handleMainInput()
	{

		inputSeen = false;

		// Handle input and draw the menu screen.
		if (inSubmenu)
		{
			if (redraw)
			{
				graphics.drawImage(backgroundBuffer2, 0, 22, 0);
				drawTitledScreen(getString(1, 13), 6, 5, getString(0, 23));
				redraw = false;
			}

			// Bit 0x8000 leaves the submenu and repaints the list.
			if ((keyState & 0x8000) != 0)
			{
				inSubmenu = false;
				redraw = true;
				returnToMenu(false);
				return;
			}

			if ((keyState & 0x14020) != 0)
			{
				GloftTO2007.quit();
				return;
			}
		}
		else
		{
			// Run the menu list.
			int selected = updateMenuList(true, CHOICE_NONE, 3);
			redraw = false;

			if (selected >= 0)
			{
				// List index 0 maps to case 4, so index 9 reaches case 13.
				difficulty = selected + 4;
				nextFrame();
				// Entry 13 keeps the list items so the same menu is still there after the submenu.
				if (difficulty != 13) clearMenuItems();

				switch (difficulty)
				{
					case 4:
					case 8:
						stopSound();
						resetRun();
						return;

					case 5:
						resetSelection();
						return;

					case 6:
						initLevelMenu();
						return;

					case 7:
						handleMenuSelect();
						return;

					case 9:
						screenId = 29;
						return;

					case 10:
						showOptionsMenu();
						return;

					case 11:
						startScreen();
						return;

					case 12:
						showCredits();
						return;

					case 13:
						redraw = true;
						inSubmenu = true;
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs one frame of the scrolling text screen; columns is 0 on the first frame, which sets up
	 * the text and offset and draws nothing.
	 */
	private static void updateScroll()
	{
		if ((keyState & 0x8000) != 0)
		{
			returnToMenu(false);
			columns = 0;
			hintTexts = null;
			resetClip();
			return;
		}

		// Bits 0x900 raise the speed and bits 0x404 lower it, always within 1..8 pixels per frame.
		if ((keyState & 0x900) != 0)
		{
			coins++;
			if (coins > 8) coins = 8;
		}
		else if ((keyState & 0x404) != 0)
		{
			if (--coins < 1) coins = 1;
		}

		if (columns == 0)
		{
			// The split is done once and kept in hintTexts until the screen is left.
			if (hintTexts == null)
			{
				String t = strings[1][191];
				t = t.toUpperCase();
				// l counts newlines, giving l + 1 lines.
				int n = t.length(), i, l = 0;
				for (i = 0; i < n; ++i) if (t.charAt(i) == '\n') ++l;

				hintTexts = new String[l + 1];

				for (i = 0; i < hintTexts.length; ++i)
				{
					// The last piece has no newline, so indexOf returns -1 and substring throws;
					// the catch stores the rest as the last line. For "A\nB" (l = 1), i = 0 gives
					// "A" and i = 1 throws, so hintTexts[1] = "B".
					try
					{
						int j = t.indexOf("\n");
						hintTexts[i] = t.substring(0, j);
						t = t.substring(j + 1);
					}
					catch (Exception e)
					{
						hintTexts[l] = t;
					}

					if (i == 1 && appVersion != null)
					{
						hintTexts[i] += ("  " + appVersion).toUpperCase();
					}
				}
			}

			level = 0;
			gameMode = -251;
			columns = 1;

			// Line height is never smaller than the big font's height plus 5 pixels.
			if (frameCounter < bigFont.getHeight() + 5)
				frameCounter = bigFont.getHeight() + 5;
		}
		else
		{

			// Check if we need to redraw
			if (redraw)
			{
				resetClip();
				drawGradientBg();
				drawTitledScreen(strings[1][12], 2, -1, null);
				graphics.setClip(0, 39, 240, 251);
				redraw = false;
			}
			else
			{
				// Set up the clipping region
				graphics.setClip(0, 39, 240, 251);
				drawGradientBg();
			}

			// Draws 20 lines every frame from level on, so the text must split into at least level
			// + 20 lines.
			for (int i = level; i < level + 20; ++i)
			{

				courtSprite.drawText(graphics,
						hintTexts[i],
						120,
						39 + frameCounter * i - gameMode,
						Graphics.HCENTER | Graphics.TOP);
			}

			gameMode += coins;

			// Once the offset plus the 251-pixel view passes 20 lines, level moves the 20-line
			// window down. With frameCounter 20 and gameMode 200, 451 > 400 gives level = 451 / 20
			// - 20 = 2.
			if (251 + gameMode > frameCounter * 20)
			{

				level = (251 + gameMode) / frameCounter - 20;

				if (level >= hintTexts.length - 20)
				{
					level = hintTexts.length - 20;
				}

				// After the whole text has scrolled past, columns goes back to 0 and the early
				// return skips the increment, so the next frame restarts from the bottom with the
				// same lines.
				if (gameMode >= frameCounter * hintTexts.length)
				{
					columns = 0;
					level = 0;
					return;
				}
			}
		}

		// Increase the counter
		++columns;
	}

	/**
	 * setColor with a value below 256 sets only blue, giving a gradient from 100 on row 0 to 249
	 * on row 319.
	 */
	private static void drawGradientBg()
	{
		// Draw background
		for (int i = 0; i < 320; ++i)
		{

			// Set color
			graphics.setColor(100 + i * 150 / 320);

			// Draw fading background
			graphics.fillRect(0, i, 240, 1);
		}
	}

	/**
	 * Draws two nested frames, then clips to the inner 33x48 area so the cursor animation anchored
	 * at (x + 16, y + 44) cannot draw outside it.
	 */
	private static void drawPanel(ItemCursor panel, int x, int y)
	{
		drawFrame(0xFFFFFF, x, y, 35, 50);
		drawFrame(0x747474, x + 1, y + 1, 33, 48);

		graphics.setClip(x + 1, y + 1, 33, 48);
		panel.step(x + 16, y + 44);
		resetClip();
	}

	/**
	 * Draws one item card: with list false a tall 100-pixel card, with list true the small
	 * 78-pixel card of the four-pick grid. With draw false the card is skipped but the panel
	 * animation still runs at the same place.
	 */
	private static void drawSlotPanel(ItemCursor cursor, int i, String caption, int color, int x, int y, boolean list, boolean altPos, boolean draw)
	{
		int startY = y;
		int startX = x;
		int color1 = 0;
		int color4 = 0;
		int panelX;
		int panelY;

		if (!list)
		{
			if (draw)
			{
				drawCaptionBox(0x98A5A5, color, labels[i], x, y, 100, 109, 12, smallFont, 1, 6, false);

				y += 14;
				x += 2;

				drawLabel(caption, x, y + 1, 50, 10, 0x5C5C5C, smallFont, 1, 6);

				y += 14;
				x += 37;

				drawLabel(itemNames[frameDelays[i]], x + 1, y + 3, 58, 11, 0x5C5C5C, bigFont, 0, 6);
				cursorSprite2.drawFrame(graphics, 11 + frameDelays[i], 0, x + 38, y + 5);

				y += 12;

				drawLabel(itemCounts[i] + getString(0, 28), x + 1, y + 3, 58, 11, 0x5C5C5C, bigFont, 0, 6);

				y += 12;

				drawLabel(itemCodes[i] + getString(0, 29), x + 1, y + 3, 58, 11, 0x5C5C5C, bigFont, 0, 6);

				y += 24;
				x -= 36;

				drawLabel(difficultyLabels[i], x, y + 5, 95, 18, 0x5C5C5C, courtSprite, 0, 6);

				y += 22;
				drawFrame(0x5C5C5C, x, y, 95, borderFrame.getFrameWidth(borderFrame.getFrameIndex(7, 0)) + 2);
			}

			panelX = startX + 2;
			panelY = startY + 29 - 1;
		}
		else
		{
			// In list mode the animation panel sits at the left or right screen edge, not inside
			// the card.
			panelX = altPos ? 203 : 2;
			panelY = y + 2;

			if (draw)
			{
				drawCaptionBox(0x98A5A5, color, labels[i], x - 1, y + 2, 78, 76, 14, smallFont, 1, 6, false);

				y += 21;
				x++;

				drawLabel(caption, x - 1, y, 76, 11, 0x5C5C5C, smallFont, 0, 6);

				cursorSprite2.drawFrame(graphics, 11 + frameDelays[i], 0, x + 39 + 12, y + 2);

				y += 15;

				drawLabel(itemCounts[i] + getString(0, 28), x - 1, y, 76, 11, 0x5C5C5C, smallFont, 0, 6);

				y += 15;

				drawLabel(itemCodes[i] + getString(0, 29), x - 1, y, 76, 11, 0x5C5C5C, smallFont, 0, 6);

				y += 16;
			}
		}

		// Stars
		if (draw)
		{
			// x and y have been moved by whichever branch ran, so the star row sits below that
			// card's last text.
			for (int i1 = 0; i1 < colorTable[i]; ++i1)
			{
				borderFrame.drawFrame(graphics, 7, 0, x + 5 + i1 * (borderFrame.getFrameWidth(borderFrame.getFrameIndex(7, 0)) + 1), y + 6);
			}
		}

		// Runs every frame, even without a repaint, so the panel keeps its animation.
		drawPanel(cursor, panelX, panelY);
		updateAnim(cursor);
	}

	/**
	 * typ selects the item's sprite; sub selects the variant, which handleSlotSelect sets to the
	 * pick number.
	 */
	private static void setAnimFrames(int typ, int sub)
	{
		animSpriteA.playAnimation(iconSprite.getSpriteIndex(typ), sub, null);
		animSpriteB.playAnimation(iconSprite.getSpriteIndex(typ), sub, null);
	}

	private static void setSpriteFrame(int row)
	{
		animSpriteA.setPalette(row);
		animSpriteB.setPalette(row);
	}

	/**
	 * obj.spare counts frames down to the next idle move. A cursor with no list or at its end goes
	 * back to animation 0 of A and waits 12 to 36 frames.
	 */
	private static void updateAnim(ItemCursor obj)
	{
		if (obj.list == null || obj.atEnd)
		{
			// Reset animations
			obj.reset(animSpriteA, 0, 0);
			obj.spare = randomInt(12, 36);
			return;
		}

		if (obj.limit >= 0 && --obj.spare <= 0)
		{
			// Item 0 plays move 1 or 2 from A and waits again; other items play one move from B
			// with spare 0.
			if (obj.itemIndex == 0)
			{
				obj.reset(animSpriteA, randomInt(0, 1) == 0 ? 1 : 2, 0);
				obj.spare = randomInt(12, 24);
				return;
			}

			int sub;
			if (obj.itemIndex == 1)
				sub = randomInt(0, 1) == 0 ? 5 : 11;
			else
				sub = randomInt(0, 1) == 0 ? 4 : 10;

			obj.reset(animSpriteB, sub, -1);
			obj.spare = 0;
		}
	}

	/**
	 * Draws a strip of five item icons centred on offset and wrapping around the ten items, with a
	 * shaded edge on each side.
	 */
	private static void drawLabelBox(int y, int offset, int areaColor, int lnColor)
	{
		// Draw panel background
		drawFrame(0x5C5C5C, 25, y, 190, 47);

		bigFont.setPalette(1);

		// Draw shaded side edges
		for (int i = 25; i >= 0; --i)
		{
			// With i at most 25 the grey runs from 92 at the inner edge to 167 at the outer edge.
			int grayVal1 = 92 + 3 * i;
			if (grayVal1 > 255)
			{
				grayVal1 = 255;
			}

			int grayVal2 = 92 + 3 * i;
			if (grayVal2 > 255)
			{
				grayVal2 = 255;
			}

			int grayVal3 = 92 + 3 * i;
			if (grayVal3 > 255)
			{
				grayVal3 = 255;
			}

			graphics.setColor(grayVal1, grayVal2, grayVal3);
			graphics.drawLine(215 + i, y, 215 + i, y + 46);
			graphics.drawLine(25 - i, y, 25 - i, y + 46);
		}

		cursorSprite2.drawFrame(graphics, 32, 0, 6, y + 25);
		cursorSprite2.drawFrame(graphics, 33, 0, 234, y + 25);

		int mapX = 37;
		int mapY = y + 25 + 1;

		// Five items centred on the current one, wrapping around ten
		for (int i = 0; i < 5; ++i)
		{
			// For offset 0 the strip shows items 8, 9, 0, 1, 2; the middle icon at x 117 is the
			// one inside the box drawn below.
			int framed = (i + offset - 2 + 10) % 10;
			int x = mapX + i * (40);

			cursorSprite2.drawFrame(graphics, 0 + framed, 0, x, mapY);

			// On screen 13 the item given as areaColor gets an extra marker frame.
			if (screenId == 13 && areaColor != -1 && framed == areaColor)
			{
				borderFrame.drawFrame(graphics, 4, 0, x, mapY);
			}
		}

		// Draw rect
		graphics.setColor(lnColor);
		graphics.drawRect(99, y - 1, 41, 50);
		graphics.drawRect(100, y, 39, 48);
		graphics.drawRect(101, y + 1, 37, 46);

		bigFont.setPalette(0);
	}

	private static void drawTitle(String title)
	{

		// Draw the title bar.
		graphics.setColor(0x189CEF);
		graphics.fillRect(0, 32, 240, 18);

		// Draw the title text with a blinking palette.
		int originPal = smallFont.getPalette();
		// (frameTick % 10) / 5 is 0 for ticks 0 to 4 and 1 for 5 to 9, so the palette switches
		// every five frames.
		smallFont.setPalette((frameTick % 10) / 5);
		smallFont.drawText(graphics,
				title,
				120,
				37,
				Graphics.HCENTER | Graphics.TOP);
		smallFont.setPalette(originPal);

	}

	/**
	 * Runs one frame of item picking. With difficulty 5 one item is picked in single mode and four
	 * in double mode, and the result goes to saveHint. With difficulty 6 one item in single mode
	 * or two in double mode go to assignSlots. Cancel clears the list and goes back to
	 * resetSelection.
	 */
	private static void handleSlotSelect()
	{
		int slot = updateMenuList(false, CHOICE_NONE, CHOICE_NONE);

		if (slot == CHOICE_CANCEL)
		{
			clearMenuItems();
			resetSelection();
			setSpriteFrame(0);
			return;
		}

		if (slot >= 0 && choiceIndex >= 0)
		{
			if (!isDoubleMode() || difficulty == 6)
			{
				// First choice still open
				if (animStep == -1 && ((isDoubleMode() && difficulty == 6) || difficulty == 5))
				{
					animStep = slot;
					slot = CHOICE_REFRESH;
					lockedSlots = new int[]{animStep};
					skipLockedSlots();
				}
				else
				{
					if (difficulty == 6)
					{
						// In single mode the only pick becomes the first item, and -1 makes
						// assignSlots choose the second at random when needed.
						if (!isDoubleMode())
						{
							animStep = choiceIndex;
							choiceIndex = -1;
						}

						assignSlots(getColumnBits(getBoardRemainder()), animStep, choiceIndex);
						clearMenuItems();
						setInputMode(true);
						return;
					}

					bestScore = animStep;
					bonusPoints = choiceIndex;
					clearMenuItems();
					saveHint();
					return;
				}
			}
			else
			{
				// Four-pick mode: each pick fills the next free entry of choices, and the pick
				// into the last entry ends the screen.
				if (animStep == -1)
				{
					animStep = slot;
				}

				int next = indexOfFree(choices);

				// The last free entry completes the list.
				if (next == choices.length - 1)
				{
					bestScore = choices[0];
					altValue = choices[1];
					bonusPoints = choices[2];
					altValue2 = slot;
					clearMenuItems();
					saveHint();
					return;
				}

				// Append next item to the list
				choices[next] = slot;
				slot = CHOICE_REFRESH;

				// choiceIndex is saved around setMenuItems and restored, so the cursor stays in
				// place after the list is rebuilt.
				int sel = choiceIndex;
				setMenuItems(2, getStrings(1, 52, 61), getString(1, 29), choices);
				choiceIndex = sel;
				skipLockedSlots();
			}
		}

		if (slot == CHOICE_REFRESH)
		{
			// The animation variant is the pick number: the next free choices index in four-pick
			// mode, else 0 before the first pick and 1 after.
			if (isDoubleMode() && difficulty == 5)
			{
				int next = indexOfFree(choices);
				if (next != -1) setAnimFrames(choiceIndex, next);
			}
			else if (animStep == -1)
				setAnimFrames(choiceIndex, 0);
			else
				setAnimFrames(choiceIndex, 1);
		}

		// Title string id: 30 for the first pick, 31 for a second pick with difficulty 6, 32
		// otherwise; 32 also turns the colours red.
		int txtIndex = 30;
		ItemCursor panel;

		if (redraw || slot == CHOICE_REFRESH) drawHeader(buildTag, 2, 3);

		if (isDoubleMode() && difficulty == 5)
		{
			// Panel i is drawn only when choice i - 1 is filled, and it shows choice i if set,
			// else the cursor's item. With choices {4, -1, -1, -1} and choiceIndex 7, panel 0
			// shows 4, panel 1 shows 7, and the loop stops at panel 2.
			for (int i = 0; i < 4; ++i)
			{
				int k = choiceIndex;
				boolean top = i > 1;
				String caption = i > 0 ? getString(0, 11) : getString(0, 12);
				panel = leftButton;

				switch (i)
				{
					case 1:
						panel = cursorSprite;
						break;

					case 2:
						panel = currentMenu;
						break;

					case 3:
						panel = infoMenu;
						break;

					default:
						break;
				}

				if (i == 0)
				{
					if (choices[0] != -1) k = choices[0];
				}
				else
				{
					if (choices[i - 1] == -1) break;

					if (choices[i] != -1) k = choices[i];

					// The bar between the two rows is painted when the lower row first appears.
					if (i > 1 && (redraw || slot == CHOICE_REFRESH))
					{
						// Bottom bar
						drawFrame(0x189CEF, 0, 192, 240, 20);
						drawFrame(0x5C5C5C, 0, 193, 240, 18);
						smallFont.setPalette(1);
						smallFont.drawText(graphics,
								getString(0, 13),
								120,
								198,
								Graphics.HCENTER | Graphics.TOP);
					}
				}

				setSpriteFrame(i);

				if (i == 1)
					txtIndex = 31;
				else if (i >= 2)
					txtIndex = 32;

				boolean altPos = i % 2 == 1;
				int color = 0x189CEF;

				if (i == 2 || i == 3) color = 0xB80000;

				drawSlotPanel(panel, k, caption, color, altPos ? 122 : 40, 110 + (top ? 106 : 0), true, altPos, redraw || slot == CHOICE_REFRESH);
			}
		}
		else
		{
			if (redraw || slot == CHOICE_REFRESH)
			{
				int k = choiceIndex;
				int m = -1;

				// Once the first item is picked, the card shows it together with the item under
				// the cursor.
				if (animStep != -1)
				{
					k = animStep;
					m = choiceIndex;
				}

				drawLevelCard(61, 225, animationFrames[k], m != -1 ? animationFrames[m] : null);
			}

			for (int i = 0; i < 2; ++i)
			{
				int k = choiceIndex;
				int x = 8;
				String caption = getString(0, 12);
				panel = leftButton;

				if (i == 0)
				{
					if (animStep != -1) k = animStep;

					setSpriteFrame(0);
				}
				else
				{
					if (animStep == -1) break;

					x = 132;
					panel = cursorSprite;
					caption = getString(0, 11);
					setSpriteFrame(1);
					smallFont.setPalette(1);

					if ((redraw || slot == CHOICE_REFRESH) && difficulty != 6)
					{
						drawFrame(0x5C5C5C, 108, 151, 45, 24);
						smallFont.drawText(graphics,
								getString(0, 13),
								120,
								160,
								Graphics.HCENTER | Graphics.TOP);
					}
				}

				if (i == 1)
				{
					if (difficulty != 6) txtIndex = 32;
					else txtIndex = 31;
				}
				int color = 0x189CEF;
				if (i == 1 && difficulty != 6) color = 0xB80000;

				// A single pick with difficulty 6 has one panel, moved to x 70.
				if (!isDoubleMode() && difficulty == 6) x = 70;

				drawSlotPanel(panel, k, caption, color, x, 110, false, false, redraw || slot == CHOICE_REFRESH);
			}
		}

		// The strip is centred on the cursor item and, on screen 13, marks the first pick.
		if (redraw || slot == CHOICE_REFRESH)
			drawLabelBox(55, choiceIndex, animStep, txtIndex != 32 ? 0x189CEF : 0xB80000);

		drawTitle(getString(1, txtIndex));
		redraw = false;
	}

	/**
	 * Returns the first index holding -1, or -1 when every entry is used.
	 */
	private static int indexOfFree(int[] vals)
	{
		for (int i = 0; i < vals.length; ++i)
		{
			if (vals[i] == -1)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * family -1 means the row shows the item's fixed label; otherwise it shows the rolled pair.
	 */
	static String buildLabel(int slot, int family, int rolled)
	{
		if (family == -1) return labels[slot];
		return descriptions[family] + aboutLabels[rolled];
	}

	/**
	 * Draws n rows 20 pixels apart; in double mode even rows shift down 1 and odd rows up 1. Row
	 * selRow shows labels[selLabel] in a yellow outline, filled rows show their label on blue,
	 * empty rows are grey, and the cursor row gets a right-aligned marker.
	 */
	private static void drawSlotList(int originX, int originY, int selRow, int selLabel, int n)
	{
		// Draw slot list
		drawFrame(0x98A5A5, originX, originY, 114, n * 20 + 5);

		for (int i = 0; i < n; ++i)
		{
			String pow = null;
			int topY = originY + i * (20);

			if (isDoubleMode())
				topY += i % 2 == 0 ? 1 : -1;

			if (i == selRow)
			{
				pow = labels[selLabel];

				// Highlight the selected row.
				graphics.setColor(0xFF, 0xFF, 0);
				graphics.drawRect(originX + 3 - 1,
						topY + 5 - 1,
						109,
						16);
				graphics.setColor(0x189CEF);
			}
			else if (cellValues[i] != -1)
			{
				pow = buildLabel(cellValues[i], cellOptions[i][0], cellOptions[i][1]);
				graphics.setColor(0x189CEF);
			}
			else
			{
				graphics.setColor(0x5C5C5C);
			}

			// Row background
			graphics.fillRect(originX + 3,
					topY + 5,
					108,
					15);

			// Mark the cursor row.
			if (i == cursor)
			{
				bigFont.setPalette(1);
				bigFont.drawText(graphics,
						getString(0, 12),
						originX + 114 - 3,
						topY + 10,
						Graphics.RIGHT);
				bigFont.setPalette(0);
			}

			if (pow != null)
			{
				smallFont.setPalette(0);
				smallFont.drawText(graphics,
						pow,
						originX + 3 + 1,
						topY + 5 + 3,
						0);
			}
		}
	}

	/**
	 * Keeps the entries that are not -1 in their order, e.g. {3, -1, 5} becomes {3, 5}; returns
	 * null when none remain.
	 */
	private static int[] compactArray(int[] obj)
	{
		int i, j;
		for (i = j = 0; i < obj.length; ++i) if (obj[i] != -1) ++j;
		if (j == 0) return null;
		int[] result = new int[j];
		for (i = j = 0; i < obj.length; ++i) if (obj[i] != -1) result[j++] = obj[i];
		return result;
	}

	/**
	 * Picks at random among the unused items; with items 2, 5 and 8 unused and pick 1, it returns
	 * 5. Returns -1 when all ten are used.
	 */
	private static int findFreeSlot()
	{
		int i, l;

		for (i = l = 0; i < 10; ++i) if (keyBuffer[i] == 0) ++l;
		if (l == 0) return -1;
		int pick = randomInt(0, l - 1);
		// Return the pick-th free entry
		for (i = l = 0; i < 10; ++i)
		{
			if (keyBuffer[i] == 0)
			{
				if (l == pick) return i;
				++l;
			}
		}
		return -1;
	}

	/**
	 * Fills the first m rows of the slot list. On the first call (cursor -1) it places color1, or
	 * a random item, in a random row, and in double mode places a distinct unused color2 at
	 * flipIndex(cursor).
	 */
	private static void assignSlots(int m, int color1, int color2)
	{
		if (cursor == -1)
		{
			cursor = randomInt(0, m - 1);

			if (color1 == -1) color1 = randomInt(0, 9);
			cellValues[cursor] = color1;
			keyBuffer[color1] = 1;

			if (isDoubleMode())
			{
				if (color2 == -1)
				{
					do
					{
						color2 = randomInt(0, 9);
					}
					while (keyBuffer[color2] != 0);
				}

				cellValues[flipIndex(cursor)] = color2;
				keyBuffer[color2] = 1;
			}
		}

		// v grows with elapsedTime, making the roll below pass less often: with v = 4 and
		// columnCount 1 a roll of 1..4 passes on 1 or 2, half the time.
		int v = elapsedTime / returnSpeed;

		for (int i = 0; i < m; ++i)
		{
			if (cellValues[i] == -1)
			{
				int q;
				// When it passes, the row takes a free item and marks it used. Otherwise the row
				// gets a new label pair, and its item is the free one, or any item if none is
				// free, left unmarked.
				if ((q = findFreeSlot()) != -1 && randomInt(1, v) <= columnCount + 1)
				{
					keyBuffer[q] = 1;
				}
				else
				{
					if (q == -1) q = randomInt(0, 9);

					int family, rolled, r;

					// Roll a label pair that no slot uses yet
					do
					{
						family = randomInt(0, descriptions.length - 1);
						rolled = randomInt(0, aboutLabels.length - 1);
						// r reaches cellOptions.length only when no row holds this pair, so the
						// loop ends once some family and label combination is still unused.
						for (r = 0; r < cellOptions.length && (cellOptions[r][0] != family || cellOptions[r][1] != rolled); ++r)
						{
						}
					}
					while (r != cellOptions.length);

					cellOptions[i][0] = (byte) family;
					cellOptions[i][1] = (byte) rolled;
				}

				cellValues[i] = q;
			}
		}
	}

	/**
	 * Moves choiceIndex forward, wrapping from 9 to 0, until it is on an entry not in lockedSlots;
	 * with {3} locked, index 3 becomes 4.
	 */
	private static void skipLockedSlots()
	{
		if (lockedSlots == null) return;
		for (; ; )
		{
			int i;
			for (i = 0; i < lockedSlots.length && choiceIndex != lockedSlots[i]; ++i)
			{
			}
			if (i == lockedSlots.length) return;
			if (++choiceIndex == 10) choiceIndex = 0;
		}
	}

}
