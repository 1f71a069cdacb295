/*
 * Engine is a full-screen canvas that runs the game as a state machine. runStateMachine dispatches
 * on screenId each tick to a handler, which draws and sets screenId, redraw and menu state for the
 * next tick. Loading is spread over many ticks: updateLoadingBar calls a loader step that returns
 * a percentage until it returns -1, then switches to the screen stored in blinkTimer. All state is
 * static and shared, including graphics, fonts, layers, menus and text tables. releaseResources
 * drops the menu-side assets before the RaceGame and LevelScene modes take over.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Engine extends FullCn implements Runnable
{
	static String[]				itemNames;
	static int[]				itemCodes;
	static String[]				difficultyLabels;
	static String[]				descriptions;
	static String[]				aboutLabels;
	static int[][]				courtLayouts;
	static int[]				bonuses;
	static String[]				hintLabels;
	static int[][]				glyphTable;
	static int[]				groupIds;
	static boolean				inputSeen;
	public static int			choiceIndex;
	static Image				backBuffer;
	static int					frame2;
	static int[]				bestTimes;
	private static ItemList[]	sprites;
	public static byte[]		data;

	private static int[]		keyMap;
	private static int			animTimer;
	static String[]				hintTexts;
	static int					level;
	static String				appVersion;
	private static int[]		connectorPoints;
	private static boolean		highlightOn;
	private static boolean		busy;
	private static int			drawProgress;
	/**
	 * Eight rows of two bytes, built by applyName. Column 1 holds a per-row count and column 0 is
	 * zeroed when entering from screen 7.
	 */
	private static byte[][]		compressedLevels;
	private static ItemCursor	currentMenu;
	private static ItemCursor	infoMenu;
	private static boolean		confirmed;
	private static boolean		confirming;
	private static int			idleTicks;
	private static byte[][]		fontData;
	private static final int[][]	palette;
	static Graphics				graphics;
	private static Player[]		players;
	static int					playerCount;
	public static final int[]	colors;
	private static Thread		gameThread;
	public static int			frameCounter2;

	/**
	 * Step counter for advanceLoading. Every call increments it, so work runs only on the odd
	 * steps.
	 */
	static int					phase;
	/**
	 * Screen that updateLoadingBar enters once loading returns -1. Its values 10 and 36 also
	 * choose the RaceGame or LevelScene loader.
	 */
	private static int			blinkTimer;
	private static Image		backgroundImage;
	private static int			pausedTicks;
	/** The font used for drawing text onto the screen. */
	public static ItemList		smallFont;
	public static ItemList		labelFont;
	public static ItemList		inputFont;
	public static ItemList bigFont;
	public static ItemList		button;
	public static ItemList		labelLayer;
	public static ItemList		courtSprite;
	public static ItemList backdrop;
	public static ItemList		dialog;
	public static ItemList		borderFrame;
	public static ItemList cursorSprite2;

	private static ItemList		animSpriteA;
	private static ItemList		animSpriteB;
	public static ItemList		iconSprite;
	static ItemList				introLayer;
	static int					keyState;
	static int					keysHeld;
	static int					ballX;
	static int					ballY;
	static int					ballSpeed;
	static int					racketX;

	/** The identifier of the current screen. */
	static int					screenId;
	public static int			difficulty;
	public static long			startTime;
	/**
	 * Set to 1 by updateGame only after a finished round with totals[1] == 0. While on screen 8,
	 * advanceLoading then shows loading message 5.
	 */
	private static int			lastLevelIndex;
	public static RaceGame		textRenderer;
	public static int[]			currentItems;
	private static String[][]	textTable;
	public static int[]			flags;
	private static String[][]	labelTable;
	static LevelScene			cacheRegistry;
	public static int			scrollPos;
	public static int			selectedIndex;
	private static int			moveCount;
	private static int			faultCount;
	private static int[]		itemPrices;
	private static ItemCursor	leftButton;
	private static ItemCursor	cursorSprite;
	private static int			animStep;
	private static Image[]		iconImages;
	public static int bonusPoints;
	public static int comboCount;
	public static int aceCount;
	/**
	 * Offset added to string 136 to choose the message shown on the loading screen.
	 */
	public static int			altValue;
	public static int			altRow;
	public static int	altCol;
	public static int			altValue2;
	public static int			altRow2;
	public static int	altCol2;
	static ItemList[]			layers;
	private static int			animCounter;
	public static int			cursor;
	public static int		columnCount;
	public static int		columnCount2;
	public static int			elapsedTime;
	/** The current level. */
	static int					currentLevel;
	static int[][]				levelTable;
	public static int[]			choices;
	/** A flag indicating whether the display needs to be repainted. */
	public static boolean			redraw;
	static boolean				hardMode;
	private static int			cursorRow;
	static byte					currentStage;
	static byte					levelC;
	static int					lastCommand;
	private static byte			lastGesture;

	/**
	 * Performs the next loading step and returns the progress in percent, or -1 when loading is
	 * finished.
	 */
	private static int advanceLoading()
	{
		ItemList screen;
		switch (phase)
		{
			case 1:
				if (screenId == 2)
				{
					dialog = loadScreen(null, false, 1, false);
					loadTables();
					releaseStream();
				}
			break;
			case 3:
				ItemList.setFlags(new int[]{128});
				loadResources("/d2", true);
				if (fontData[0] == null)
				{
					// The string tables are only rebuilt when fontData[0] is null. The entries are
					// released either way, so a reload does not leak them.
					loadStrings(0, loadEntry(2, (byte[]) null), loadEntry(3, (byte[]) null));
					descriptions = getStrings(0, 40, 54);
					aboutLabels = getStrings(0, 55, 69);
				}
				releaseEntry(3);
				releaseEntry(2);
				if (fontData[1] == null)
				{
					loadStrings(1, loadEntry(0, (byte[]) null), loadEntry(1, (byte[]) null));
					initMenuLabels();
				}
				releaseEntry(1);
				releaseEntry(0);
			break;
			case 5:
				if (backdrop == null)
					backdrop = loadScreen(null, false, 4, false);
				backdrop.setVariant(screenId == 2 ? 0 : 1);
				releaseEntry(4);
			break;
			case 7:
				if (backgroundImage == null)
				{
					// The backdrop is rendered once into a 240x320 off-screen image. paintFrame
					// then blits that image instead of redrawing the backdrop.
					backgroundImage = Image.createImage(240, 320);
					backdrop.draw(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
					redraw = true;
				}
			break;
			case 9:
				if (smallFont == null)
				{
					smallFont = loadScreen(null, false, 6, false);
					smallFont.data = loadEntry(5, (byte[]) null);
					releaseEntry(5);
					smallFont.init();
					inputFont = loadScreen(null, false, 7, false);
					// The input, label and big fonts reuse the data loaded for smallFont instead
					// of loading it again.
					inputFont.data = smallFont.data;
					inputFont.init();
					labelFont = loadScreen(null, false, 8, false);
					labelFont.data = smallFont.data;
					labelFont.init();
					bigFont = loadScreen(null, false, 9, false);
					bigFont.data = smallFont.data;
					advanceMenu(1);
					button = loadScreen(null, false, 11, false);
					button.data = loadEntry(10, (byte[]) null);
					releaseEntry(10);
					labelLayer = loadScreen(null, false, 12, false);
					labelLayer.data = button.data;
					// The sprite loaded from entry 9 survives only as courtSprite. bigFont itself
					// ends up pointing at smallFont.
					if (courtSprite == null)
						courtSprite = bigFont;
					bigFont = smallFont;
				}
				else
				{
					// The fonts are already loaded, so the unused entries 5 to 14 are released.
					// Setting phase to 12 means the increment at the end lands on 13, which skips
					// the borders loaded in case 11.
					for (int i = 5; i <= 14; i++)
						releaseEntry(i);
					phase = 12;
				}
			break;
			case 11:
				borderFrame = loadScreen(null, false, 13, false);
				cursorSprite2 = loadScreen(null, false, 14, false);
			break;
			case 13:
				labelFont.setVariant(0);
				setDifficulty(0);
				borderFrame.setState(0);
				cursorSprite2.setState(0);
				textTable = new String[5][];
				textTable[0] = getStrings(1, 90, 91);
				textTable[1] = getStrings(1, 93, 95);
				textTable[2] = new String[5];
				for (int i = 2; i <= 6; i++)
					textTable[2][i - 2] = String.valueOf(i);
				textTable[3] = new String[2];
				for (int i = 1; i <= 3; i += 2)
					textTable[3][i / 2] = String.valueOf(i);
				textTable[4] = getStrings(1, 97, 99);
				labelTable = new String[5][];
				labelTable[0] = getStrings(0, 18, 19);
				// labelTable shares rows with textTable rather than copying them.
				labelTable[1] = textTable[2];
				labelTable[2] = textTable[3];
				labelTable[3] = textTable[1];
				labelTable[4] = getStrings(1, 104, 105);
				iconImages[0] = Image.createImage(125, 65);
				(screen = loadScreen("/d3", false, 0, true)).draw(iconImages[0].getGraphics(), 9, 0, 0, 0, 0, 0);
			break;
			case 15:
				iconImages[1] = Image.createImage(125, 65);
				(screen = loadScreen("/d3", false, 0, true)).setVariant(1);
				screen.draw(iconImages[1].getGraphics(), 9, 0, 0, 0, 0, 0);
			break;
			case 17:
				iconImages[2] = Image.createImage(125, 65);
				(screen = loadScreen("/d3", false, 0, true)).setVariant(2);
				screen.draw(iconImages[2].getGraphics(), 9, 0, 0, 0, 0, 0);
				releaseStream();
			break;
			case 19:
				layers = new ItemList[5];
				layers[0] = loadScreen("/st", true, 0, false);
				for (int i = 1; i < 5; i++)
					layers[i] = loadScreen(null, false, 0 + i, i >= 4);
			break;
			case 23:
				animSpriteA = loadScreen("/s3", true, 0, true);
				animSpriteA.setMode(4);
				animSpriteA.setState(0);
			break;
			case 25:
				animSpriteB = loadScreen("/s4", true, 0, true);
				animSpriteB.setMode(4);
				animSpriteB.setState(0);
				if (iconSprite == null)
					iconSprite = loadScreen("/s1", false, 6, true);
				setAnimFrames(0, 0);
			break;
			case 27:
				loadSounds();
			break;
			default:
				collectGarbage();
		}
		if (phase >= 27 && (screenId != 8 || System.currentTimeMillis() - startTime > 3000L))
			return -1;
		// On screen 8 the loading screen rotates messages. Phase 3 picks the first message, using
		// index 0 when playerCount is at most 3.
		if (screenId == 8 && phase >= 3)
			if (phase == 3)
			{
				if (playerCount <= 3)
					altValue = 0;
				else
					altValue = randomInt(0, 4);
				redraw = true;
				startTime = System.currentTimeMillis();
			}
			else if (phase == 16)
				if (System.currentTimeMillis() - startTime > 3000L)
				{
					if (lastLevelIndex != 0)
						altValue = 5;
					else
					{
						// The message index is redrawn until it differs from the previous one, so
						// the same message never shows twice in a row.
						int i = altValue;
						while (i == altValue)
							altValue = randomInt(0, 4);
					}
					redraw = true;
					startTime = System.currentTimeMillis();
				}
				else phase--;
		if (redraw && screenId != 2)
		{
			drawBackgroundScreen(getString(0, 20), -1, -1);
			if (screenId == 8 && phase >= 3)
				showMessage(getString(1, 136 + altValue), false);
		}
		return ++phase * 100 / 27;
	}

	/**
	 * Frees the menu-side assets, including layers, icon images and all four menus. Any screen
	 * that uses them afterwards needs advanceLoading to run again first.
	 */
	private static void releaseResources()
	{
		backgroundImage = null;
		textTable = null;
		labelTable = null;
		releaseStrings(1);
		animSpriteA = null;
		animSpriteB = null;
		for (int i = 0; i < iconImages.length; i++)
			iconImages[i] = null;
		layers = null;
		ItemList.clearCache();
		refreshMenus();
		cursorSprite2.release(true);
		borderFrame.release(true);
		leftButton = null;
		cursorSprite = null;
		currentMenu = null;
		infoMenu = null;
	}

	private static ItemCursor createMenu()
	{
		ItemCursor menu;
		updateAnim(menu = new ItemCursor(null, 0, 0));
		return menu;
	}

	/**
	 * Builds the four menus and clears choices[0..3] to -1, meaning nothing is chosen yet. It then
	 * enters screen 13.
	 */
	private static void initMainMenu()
	{
		setMenuItems(2, getStrings(1, 52, 61), getString(1, 29), null);
		animStep = -1;
		selectedIndex = 2;
		leftButton = createMenu();
		cursorSprite = createMenu();
		currentMenu = createMenu();
		infoMenu = createMenu();
		setAnimFrames(selectedIndex, 0);
		for (int i = 0; i < 4; i++)
			choices[i] = -1;
		screenId = 13;
		redraw = true;
	}

	private static void initLevelMenu2()
	{
		setMenuItems(2, getStrings(1, 52, 61), getString(1, 29), null);
		cursor = -1;
		selectedIndex = 2;
		// isDoubleMode picks column 4 of the level row instead of column 3.
		startLevel(levelTable[currentLevel][isDoubleMode() ? 4 : 3]);
		leftButton = createMenu();
		setAnimFrames(selectedIndex, 0);
		// Level 13 goes to screen 15 instead of back to the main menu.
		if (currentLevel != 13)
			initMainMenu();
		else screenId = 15;
		pausedTicks = 0;
		redraw = true;
	}

	private static void setInputMode(boolean withRecords)
	{
		screenId = 18;
		// With withRecords set, the records touched depend on hardMode: records 2 and 3 are
		// accessed and 4 is cleared, or 5 is accessed and 6 is cleared.
		if (withRecords)
			if (hardMode)
			{
				accessRecord(true, 2);
				accessRecord(true, 3);
				clearRecord(4);
			}
			else
			{
				accessRecord(true, 5);
				clearRecord(6);
			}
		// Columns 5 and 6 of the current level row select a layer and its variant.
		layers[levelTable[currentLevel][5]].setVariant(levelTable[currentLevel][6]);
		redraw = true;
		clearKeys();
	}

	private static void showOptionsMenu()
	{
		int[] widths = { 106, 40, 40, 114, 64 };
		setMenu(new String[]{ getString(1, 101), getString(1, 86), getString(1, 87),
				getString(1, 85), getString(1, 102), }, labelTable, flags, widths, 0, null);
		screenId = 26;
		selectedIndex = 0;
		redraw = true;
	}

	private static void resetSelection()
	{
		screenId = 12;

		// flags is stored in a different order than currentItems: flags 3, 1 and 2 go to items 1,
		// 2 and 3.
		currentItems[1] = flags[3];
		currentItems[2] = flags[1];
		currentItems[3] = flags[2];
		int[] widths = null;
		int[] values = null;
		String[] names = null;
		String[][] rows = (String[][]) null;
		int[] extras = null;
		// Difficulty values other than 5 and 6 pass nulls to setMenu.
		if (difficulty == 5)
		{
			widths = new int[]{ 115, 115, 40, 40, 156 };
			names = getStrings(1, 84, 88);
			rows = textTable;
			values = currentItems;
		}
		else if (difficulty == 6)
		{
			widths = new int[]{ 228, 115, 115, 30, 30, 156 };

			(names = new String[6])[0] = null;
			System.arraycopy(getStrings(1, 84, 88), 0, names, 1, 5);
			(rows = new String[6][])[0] = getStrings(1, 143, 156);
			// The last of the 14 level names, at index 13, is replaced with string 157.
			rows[0][13] = getString(1, 157);
			System.arraycopy(textTable, 0, rows, 1, 5);
			(values = new int[rows.length])[0] = 0;
			// The level choice restarts at 0, and items 2, 3 and 4 are reloaded from columns 1, 2
			// and 0 of that level's row.
			currentLevel = 0;
			currentItems[2] = levelTable[currentLevel][1];
			currentItems[3] = levelTable[currentLevel][2];
			currentItems[4] = levelTable[currentLevel][0];
			System.arraycopy(currentItems, 0, values, 1, 5);

			extras = new int[]{ 3, 4, 5 };
		}

		setMenu(names, rows, values, widths, 0, extras);

		redraw = true;
	}

	private static void resetSelection2()
	{
		comboCount = -1;
		aceCount = -1;
		altRow = -1;
		altCol = -1;
		altRow2 = -1;
		altCol2 = -1;
		animCounter = 0;
		loadResultState();
	}

	private static void returnToMenu(boolean stopMusic)
	{
		resetSelection2();
		screenId = 7;
		cursorSprite = null;
		leftButton = null;
		setMenuItems(1, getStrings(1, 4, 13), getString(1, 3), null);
		// drawHints runs only when faultCount is exactly 1, and the count is then reset.
		if (faultCount == 1)
			drawHints();
		faultCount = 0;
		redraw = true;
		if (stopMusic)
		{
			stopSound();
			playSound(5);
		}
		clearKeys();
	}

	private static void showCredits()
	{
		screenId = 37;
		redraw = true;
	}

	private static void showDifficultyMenu()
	{
		String[] names = new String[5];
		// bestTimes is filled as the row-to-value map for this menu, with values 0 to 4.
		bestTimes = new int[5];
		names[0] = getString(1, 16);
		bestTimes[0] = 0;
		names[1] = getString(1, 17);
		bestTimes[1] = 1;
		names[2] = getString(1, 18);
		bestTimes[2] = 2;
		names[3] = getString(1, 19);
		bestTimes[3] = 3;
		names[4] = getString(1, 20);
		bestTimes[4] = 4;
		setMenuItems(1, names, getString(1, 15), null);
		screenId = 30;
		redraw = true;
		clearKeys();
	}

	private static void showLevelChooser()
	{
		int[] extras = null;
		byte levelCount = LevelScene.levelCount;
		byte unlocked = LevelScene.unlockedLevel;
		// extras lists the levels above unlockedLevel. For example, levelCount 5 with unlocked 1
		// gives {2, 3, 4}.
		if (levelCount - 1 > unlocked)
		{
			extras = new int[levelCount - 1 - unlocked];
			for (int i = unlocked + 1; i < levelCount; i++)
				extras[i - unlocked - 1] = i;
		}
		setMenuItems(1, getStrings(1, 23, 27), getString(1, 22), extras);
		screenId = 32;
		redraw = true;
	}

	private static void saveHint()
	{
		// Menu assets are released before the RaceGame is created and the car color is copied into
		// it. 10 is the target screen whose loading updateLoadingBar hands to
		// RaceGame.runLoadingStep.
		releaseResources();
		cacheRegistry = null;
		stopSound();
		collectGarbage();
		if (textRenderer == null)
			textRenderer = new RaceGame();
		RaceGame.carColorIndex = currentItems[4];
		startGame(10);
	}

	private static void applyName()
	{
		currentMenu = new ItemCursor(animSpriteA, 3, 0);
		loadPalette(colors, data);
		currentMenu.view.setColors(colors, 0, null);
		initMenus();
		if (compressedLevels == null)
		{
			int i = 8;
			compressedLevels = new byte[i][2];
			compressedLevels[0][1] = (byte) itemNames.length;
			compressedLevels[1][1] = 3;
			for (; i < compressedLevels.length; i++)
				compressedLevels[2][1] = 1;
		}
		// Column 0 of compressedLevels is zeroed only when arriving from screen 7.
		if (screenId == 7)
			for (int i = 0; i < compressedLevels.length; i++)
				compressedLevels[i][0] = 0;
		selectedIndex = 0;
		confirming = false;
		confirmed = false;
		screenId = 21;
		redraw = true;
	}

	private static void initGameLoop()
	{
		currentMenu = new ItemCursor(animSpriteA, 3, 0);
		loadPalette(colors, data);
		currentMenu.view.setColors(colors, 0, null);
		leftButton = new ItemCursor(borderFrame, 5, 0);
		cursorSprite = new ItemCursor(borderFrame, 6, 0);
		selectedIndex = 0;
		lastGesture = -1;
		screenId = 22;
		// levelC is derived from currentStage by subtracting 2.
		levelC = (byte) (currentStage - 2);
		redraw = true;
		accessRecord(true, 2);
	}

	/**
	 * Traces a five-point outline around (cx, cy). Each vertex is pushed out by scale times its
	 * sizes entry; for example scale 10 with sizes[0] = 5 puts the top vertex at cy - 10. For the
	 * one special color value, three triangles fanning from (x1, y1) are first filled in grey.
	 */
	private static void drawOutline(int[] sizes, int scale, int cx, int cy, int color)
	{
		int x1 = cx + scale * sizes[2] * 59 / 500, y1 = cy + scale * sizes[2] * 81 / 500;
		int x2 = cx - scale * sizes[3] * 59 / 500, y2 = cy + scale * sizes[3] * 81 / 500;
		int x3 = cx + 0, y3 = cy - scale * sizes[0] / 5;
		int x4 = cx + scale * sizes[4] * 81 / 500, y4 = cy - scale * sizes[4] * 30 / 500;
		int x5 = cx - scale * sizes[1] * 81 / 500, y5 = cy - scale * sizes[1] * 30 / 500;
		if (1613039 == color)
		{
			graphics.setColor(0x838383);
			graphics.fillTriangle(x1, y1, x4, y4, x3, y3);
			graphics.fillTriangle(x1, y1, x3, y3, x5, y5);
			graphics.fillTriangle(x1, y1, x5, y5, x2, y2);
		}
		graphics.setColor(color);
		graphics.drawLine(x1, y1, x4, y4);
		graphics.drawLine(x4, y4, x3, y3);
		graphics.drawLine(x3, y3, x5, y5);
		graphics.drawLine(x5, y5, x2, y2);
		graphics.drawLine(x2, y2, x1, y1);
	}

	/**
	 * Fills out with a fixed entry 0 and fixed entries 17 to 19. Sprite i then copies colors from
	 * its variant src[i]: indices 1-4, 5-8, 9-10, 12, 13-16 and 20-22 for i = 0 to 5. out must
	 * hold at least 23 entries.
	 */
	public static void loadPalette(int[] out, byte[] src)
	{
		out[0] = 0xff00ff;
		int loaded = 0, count = sprites.length;
		out[17] = -11260903;
		out[18] = -4478437;
		out[19] = -983296;
		for (int i = 0, offset, len; i < count; i++)
		{
			if (sprites[i] == null)
			{
				// Missing sprites are loaded lazily, and the "/s1" resource is opened at most once
				// per call. It is released at the end only if it was opened.
				if (loaded == 0)
				{
					loadResources("/s1", false);
					loaded = 1;
				}
				sprites[i] = new ItemList();
				sprites[i].load(loadEntry(0 + i, (byte[]) null), 0);
			}
			offset = 1;
			len = 4;
			switch (i)
			{
				case 1:
					offset = 5;
				break;
				case 2:
					offset = 9;
					len = 2;
				break;
				case 3:
					offset = 12;
					len = 1;
				break;
				case 4:
					offset = 13;
				break;
				case 5:
					offset = 20;
					len = 3;
			}
			System.arraycopy(sprites[i].getColors(src[i]), 0, out, offset, len);
		}
		if (loaded != 0)
			releaseStream();
	}

	private static void updateLoadingBar()
	{
		int result;
		switch (blinkTimer)
		{
			case 10:
				result = RaceGame.runLoadingStep();
			break;
			case 36:
				result = LevelScene.runLoadingStep();
			break;
			default:
				result = advanceLoading();
		}
		// -1 means the loader has finished, so the screen switches to the target stored in
		// blinkTimer. Values above 100 are capped before the bar is drawn.
		if (result == -1)
		{
			clearMenuItems();
			screenId = blinkTimer;
			advanceMenu(1);
			clearKeys();
		}
		else if (result > 100)
			result = 100;
		drawProgressBar(0xffff00, 294, 194, 2, result);
		redraw = false;
	}

	private static void paintFrame()
	{
		if (redraw)
		{
			resetClip();
			graphics.drawImage(backgroundImage, 0, 0, 0);
		}
		else graphics.setClip(0, 287, 240, 22);
		dialog.draw(graphics, 0, 0, 320 - dialog.getHeight(0), 0, 0, 0);
		// The prompt is visible for 6 out of every 12 frames.
		if (frameCounter2 % 12 < 6)
		{
			smallFont.setVariant(0);
			smallFont.drawText(graphics, getString(0, 7), 120, 305, 3);
		}
		redraw = false;
		// Key bit 0x20 dismisses the screen. It frees the dialog, repaints the background with
		// backdrop variant 1 and returns to the menu without restarting the music.
		if ((keyState & 0x20) != 0)
		{
			dialog.release(true);
			dialog = null;
			backdrop.setVariant(1);
			backdrop.draw(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
			resetClip();
			collectGarbage();
			returnToMenu(false);
			if (hasRecord(1))
				accessRecord(false, 1);
		}
	}

	private static void updateGame()
	{
		int nextState;
		// runFrame returns -1 while the race is still running. Any other value is the next screen.
		if ((nextState = textRenderer.runFrame()) != -1)
		{
			if (currentItems[1] != 2)
				if (!RaceGame.roundOver || RaceGame.totals[1] != 0)
					lastLevelIndex = 0;
				else lastLevelIndex = 1;
			else lastLevelIndex = 0;
			RaceGame.exitToMenu();
			textRenderer = null;
			collectGarbage();
			redraw = true;
			screenId = nextState;
		}
	}

	private static void runStateMachine()
	{
		// Several cases have no break and fall through on purpose: 1 into 40, 6 into 7, 17 into
		// 18, 29 into 30 and 31 into 32. The setup state runs once, sets screenId to the steady
		// state, and its handler runs in the same tick.
		switch (screenId)
		{
			case 1:
				introLayer = loadScreen("/it", true, 0, false);
				startGame(-1);
				startTime = System.currentTimeMillis();
				redraw = true;
				screenId = 40;
			case 40:
				showSplash();
			break;
			case 2:
				drawLoading();
			break;
			case 3:
				updateMenu2();
			break;
			case 4:
				paintFrame();
			break;
			case 5:
				startGame(6);
			break;
			case 6:
				returnToMenu(true);
			case 7:
				hardMode = false;
				handleMainInput();
			break;
			case 8:
				updateLoadingBar();
			break;
			case 9:
				if (tick() == -1)
					returnToMenu(false);
			break;
			case 10:
				screenId = 11;
			break;
			case 11:
				updateGame();
			break;
			case 12:
				updateResultScreen();
			break;
			case 13:
				handleSlotSelect();
			break;
			case 14:
				updateScreen(5);
			break;
			case 15:
				updateMenu();
			break;
			case 16:
				startGame(17);
			break;
			case 17:
				setInputMode(true);
			case 18:
				drawPlayScreen();
			break;
			case 19:
				updateScreen(2);
			break;
			case 20:
				drawNameEntry();
			break;
			case 21:
				updatePresetScreen();
			break;
			case 22:
				updateMenuState();
			break;
			case 23:
				startGame(24);
			break;
			case 24:
				drawResultScreen();
			break;
			case 25:
				drawHelpScreen();
			break;
			case 26:
				updateDialog();
			break;
			case 29:
				showDifficultyMenu();
			case 30:
				handleSecondMenu();
			break;
			case 31:
				showLevelChooser();
			case 32:
				// When ballSpeed is 49, unlockedLevel is set to 4 and the screen returns to 31.
				// The chooser is then rebuilt on the next tick with the new unlock.
				if (ballSpeed == 49)
				{
					racketX = ballSpeed;
					LevelScene.unlockedLevel = 4;
					screenId = 31;
				}
				handleLevelChooser();
			break;
			case 33:
				screenId = 35;
			break;
			case 35:
				// Menu resources are freed only when LevelScene.tickCounter is 0.
				if (LevelScene.tickCounter == 0)
				{
					releaseResources();
					textRenderer = null;
					collectGarbage();
				}
				stopSound();
				startGame(36);
				if (cacheRegistry == null)
					cacheRegistry = new LevelScene();
			break;
			case 36:
				screenId = cacheRegistry.runFrame();
				// Screens below 29 mean level mode has ended, so memory is collected and
				// lastLevelIndex is reset.
				if (screenId < 29)
				{
					collectGarbage();
					lastLevelIndex = 0;
				}
			break;
			case 37:
				updateScroll();
		}
	}
}
