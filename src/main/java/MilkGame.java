/*
 * A farm milking game for MIDP phones, drawn on a full-screen Canvas. A callSerially loop keeps
 * calling run(): every 250 ms it advances the game, and on each call it repaints. paint() draws
 * the screen for the current gameState and also reads any key input waiting for that screen.
 * keyPressed turns each device key code into one bit in keyBits; on the farm screen it applies the
 * farmer's action at once. All three paths share the static fields. Settings and the top five
 * scores are kept in two RMS record stores, which are read at startup and rewritten after a new
 * game, a sound toggle, a purchase or a high-score entry.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class MilkGame extends Canvas implements Runnable {
	
	// ...............................MAIN CONTROL VARIABLES...........................
	 
	static byte horizontalMode = 1; 
	static byte verticalMode = 0;
	
	// ...............................GAME STATES...........................
	static final byte SCR_FARM = 0;
	static final byte SCR_FIRST_LOGO = 1;
	static final byte SCR_MILK_LOGO = 2;
	static final byte SCR_LOADING = 3;
	static final byte SCR_MAIN_MENU = 4;
	static final byte SCR_HELP = 5;
	static final byte SCR_CREDITS = 6;
	static final byte SCR_PAUSE_MENU = 7;
	static final byte SCR_SAVE_POINTS_TO_CASH = 8;
	static final byte SCR_BUY = 9;
	static final byte SCR_GAME_WON = 10;

	static final byte SCR_GAME_OVER = 11;
	static final byte SCR_HIGH_SCORE_LIST = 12;
	static final byte SCR_END_POINTS_COUNTING = 13;
	static final byte SCR_LOAD_ERROR = 14;
	static final byte SCR_RMS_ERROR = 15;
	static final byte SCR_DEVELOP_LOGO = 16;

	// ...............................GAME VARIABLES...........................
	static final String[] mainMenuItems = {"Load game", "New Game", "Sound", "Top Score", "Help", "Credits", "Quit"};
	/**
	 * The index of each entry is the pauseMenuSel value handled in paint; entry 1 gets the sound
	 * suffix.
	 */
	static final String[] pauseMenuItems = {"Resume", "Sound", "Help", "Credits", "Quit"};
	/**
	 * paint draws exactly 11 of these lines, 18 px apart, so the array must keep at least 11
	 * entries.
	 */
	static final String[] creditsLines = {
			"Graphic design",
			"© Meadow Ink 2004",
			"",
			"Idea and development",
			"© Byteranch 2004",
			"",
			"www.meadowink.example",
			"www.byteranch.example",
			"",
			"All rights reserved",
			""
	};
	/**
	 * savedCows and savedMachines mirror the config record. soundOn is 1 when sounds play, and
	 * every playSound call checks it first.
	 */
	static int savedCows;
	static int savedMachines;
	static int soundOn;
	/**
	 * Step counter for SCR_END_POINTS_COUNTING: 0 on the first paint, 1 waits one second, 2 counts
	 * the bonus down, 3 computes the rank, and 4 moves on to the score list.
	 */
	static int bonusStep;
	/**
	 * Seven pages of four lines. helpPageIndex only reaches 5, and page 5 also prints page 6 lower
	 * on the screen, so both last pages share one screen.
	 */
	static final String[][] helpPages = {
			{"Milk and feed your", "cows.", "", ""} ,
			{"Use the bucket to", "getmilk and take", "it to the tanker.", ""},
			{"Or to get food and", "put it in the", "manger.", ""},
			{"Your cows get fat", "until they die if", "you don't milk", "them."},
			{"Cows lose weight until", "they die if they aren't", "fed properly or if you", "milk them too often."},
			{"Remember Use key 5 or", "ACTION to make actions.", " 2,4,6,8 or arrows to", "move."},
			{"At times you can buy", "more cows or automatic", "milking machines.", "Good luck!"}
	};
	/**
	 * Frame count for each help page. run() wraps animFrame at this count, so each value must
	 * equal the number of rows for that page in helpFrames (14, 12, 10, 10, 14, 1).
	 */
	static int[] framesPerHelpPage = {14, 12, 10, 10, 14, 1};
	/**
	 * One row per animation frame for each help page. Pages 1, 2 and 4 use {cursorRow, cursorCol,
	 * farmerAction, cow type or bar level, bucketLevel or second cow type}, page 0 uses only the
	 * first two values, and page 3 holds one cow weight per frame. For example, page 1 frame 2
	 * {2,1,5,2,1} puts the farmer at row 2, column 1 in action pose 5, beside a weight-2 cow, with
	 * a bucket at level 1.
	 */
	static final byte[][][] helpFrames = {
			{
				{1, 2, 0}, {1, 1, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {4, 1, 0},
				{4, 2, 0}, {4, 1, 0}, {4, 0, 0}, {3, 0, 0}, {2, 0, 0}, {1, 0, 0}, {1, 1, 0}
			},
			{
				{1, 1, 0, 3, 0}, {2, 1, 0, 3, 0}, {2, 1, 5, 2, 1}, {2, 1, 0, 2, 1}, {2, 1, 5, 1, 2}, {2, 1, 0, 1, 2},
				{1, 1, 0, 1, 2}, {1, 0, 0, 1, 2}, {1, 0, 1, 1, 1}, {1, 0, 0, 1, 1}, {1, 0, 1, 1, 0}, {1, 0, 0, 1, 0}
			},
			{
				{4, 0, 0, 0, 0}, {4, 0, 3, 0, 1}, {4, 0, 0, 0, 1}, {4, 0, 3, 0, 2}, {4, 0, 0, 0, 2}, {4, 1, 0, 0, 2},
				{4, 1, 4, 1, 1}, {4, 1, 0, 1, 1}, {4, 1, 4, 2, 0}, {4, 1, 0, 2, 0}
			},
			{
				{3}, {4}, {5}, {6}, {7}, {8}, {0}, {0}, {0}, {0}
			},
			{
				{1, 1, 0, 3, 3}, {1, 1, 0, 3, 2}, {1, 1, 0, 3, 1}, {1, 1, 0, 3, 0}, {1, 1, 0, 3, 0}, {2, 1, 0, 3, 0},
				{2, 1, 5, 2, 0}, {2, 1, 0, 2, 0}, {2, 1, 5, 1, 0}, {2, 1, 0, 1, 0}, {2, 1, 5, 0, 0}, {2, 1, 0, 0, 0},
				{1, 1, 0, 0, 0}, {1, 1, 0, 0, 0}
			},
			{
				{1, 1}
			}
		}; 
	
	static byte helpPageIndex;
	/**
	 * run() increments animDelay on each 250 ms tick and advances animFrame every second tick, so
	 * help frames change every 500 ms.
	 */
	static int animDelay;
	static int animFrame;
	/**
	 * Seeded once from the clock when the class loads; rollCowEvents draws from it.
	 */
	static Random random = new Random(System.currentTimeMillis());
	/**
	 * Size of one frame in the player sprite sheet. drawPlayerCursor multiplies sheet cell
	 * coordinates by these values and clips to a cell of this size.
	 */
	static final int CELL_WIDTH = 30;
	static final int CELL_HEIGHT = 30;
	/**
	 * Indexed by [cursorRow + rowDelta[farmerAction]][cursorCol]; each entry gives the
	 * {column,row} of a sprite sheet cell. For example, idle at row 1, column 0 reads {3,2}, so
	 * the sheet is shifted by (90,60).
	 */
	static final byte[][][] playerFrameCells = {
		{{ 0, 1 },  {  1, 1 },  {  1, 1 },  { 1, 1 },  {  1, 1 },  {  1, 1 }},
		{{ 3, 2 },  {  0, 2 },  {  1, 2 },  { 0, 2 },  {  1, 2 },  {  0, 2 }},
		{{ 2, 2 },  {  0, 0 },  {  0, 0 },  { 0, 0 },  {  0, 0 },  {  0, 0 }},
		{{ 2, 3 },  {  1, 0 },  {  1, 0 },  { 1, 0 },  {  1, 0 },  {  1, 0 }},
		{{ 3, 3 },  {  0, 3 },  {  1, 3 },  { 0, 3 },  {  1, 3 },  {  0, 3 }},
		{{ 3, 0 },  {  2, 0 },  {  2, 0 },  { 2, 0 },  {  2, 0 },  {  2, 0 }}
	};
	/**
	 * Indexed by farmerAction. processAction sets 1 when milk is delivered (cell 16), 2 for a
	 * machine toggle (32), 3 for taking food (8), 4 for feeding (4) and 5 for milking (2). Each
	 * value picks which playerFrameCells row is read for the pose.
	 */
	static final int[] rowDelta = {0, -1, -1, 1, 1, 1};
	/**
	 * Sheet cells for the farmer: entry 0 while lifeState is set, and entries 1 and 2 alternating
	 * on the parity of alarmTimer during the alarm.
	 */
	static final int[][] alarmFrameCells= {{ 3, 1 },{  2, 1 },{  3, 2 }};
	
	/**
	 * Five cow slots. Slot i is drawn in grid column 5 - i, which is why the code writes cows[6 -
	 * col - 1]: column 1 maps to cows[4] and column 5 to cows[0]. The slots are null after
	 * clearCows until setUpStalls fills them.
	 */
	static Cow[] cows = {null, null, null, null, null};
		
	/**
	 * Set by hideNotify. The next run() clears keyBits and then resets this flag.
	 */
	static boolean hidden;
	static byte gameState;
	static byte previousState;
	/**
	 * keyPressed stores one flag in keyBits and sets keyReady. The screen handlers in paint read
	 * the pair and release it with clearKeyInput. A press that arrives while keyReady is still set
	 * is dropped.
	 */
	static boolean keyReady;
	static int keyBits;
	/**
	 * lifeState is 0 while playing, 1 when a cow died with no spare cows left, and 2 when the last
	 * living cow died. deathTimer counts 8 ticks, about two seconds, before SCR_GAME_OVER.
	 */
	static byte lifeState;
	static byte deathTimer;
	/**
	 * alarmState becomes 1 when alarmCounter reaches 240. alarmTimer then counts 16 ticks, about
	 * four seconds, before the round's points move to the transfer screen.
	 */
	static byte alarmState;
	static byte alarmTimer;
	/**
	 * Step counter for SCR_SAVE_POINTS_TO_CASH, used in the same way as bonusStep.
	 */
	static int transferStep;
	static long lastAnimTime;
	static long lastScrollTime;
	static long lastKeyTime;
	static long frameCount;
	static byte waterFrame;
	static byte cursorRow;
	static byte cursorCol;
	static byte savedRow;
	static byte savedCol;
	static byte spareCows;
	static byte farmerAction;
	static byte savedAction;
	static byte moveTimer;
	/**
	 * milkPoints gains 10 per delivered bucket or machine milking during a round. pendingScore is
	 * the amount still being moved into score on the transfer screen.
	 */
	static int milkPoints;
	static int score;
	static int pendingScore;
	/**
	 * bucketLevel ranges from 0 to 4. bucketType is 0 for empty, 1 for food and 2 for milk.
	 * errorFlash counts ticks during which the bucket is drawn full and red.
	 */
	static byte bucketLevel;
	static byte savedBucketLevel;
	static byte errorFlash;
	static byte bucketType;
	static byte savedBucketType;
	/**
	 * Animation phases for the machine pipes. run() resets wobbleLimit to 0 each tick and
	 * updateWobble raises it. wobblePhase cycles 0 to 2. wobbleAltPhase is only set to 0, in
	 * startLevel.
	 */
	static int wobbleLimit;
	static int wobblePhase;
	static int wobbleAltPhase;
	/**
	 * alarmCounter counts ticks of the current round: the exhaust animation starts at 220 and the
	 * alarm at 240.
	 */
	static int milkedCount;
	static int alarmCounter;
	/**
	 * Number of pixels the tanker and its points text have moved left during the alarm; it grows
	 * by 1 every 50 ms.
	 */
	static int scrollOffset;
	/**
	 * -1 hides the exhaust; otherwise it is the exhaust frame, 0 to 2.
	 */
	static int flashFrame;
	/**
	 * 0 is Exit, 1 buys a cow and 2 buys a machine. The same indices are used in optionAvailable
	 * and optionCosts.
	 */
	static int buyChoice;
	/**
	 * Which help button is highlighted: 0 is the left Back/Quit button and 1 is the right
	 * Next/Quit button.
	 */
	static int buttonMode;
	static boolean[] optionAvailable = {true, true, true};
	/**
	 * Purchase prices. The end-of-game tally also uses them as the bonus for each living cow (100)
	 * and each machine (300).
	 */
	static final int[] optionCosts = {0, 100, 300};
	static int mainMenuSel;
	static int pauseMenuSel;
	/**
	 * After computeHighScoreRank, rankIndex counts how many stored scores the final score beats,
	 * starting from the lowest, minus one. paint converts it into a table row; -1 means no new
	 * entry.
	 */
	static boolean newHighScore;
	static byte rankIndex;
	/**
	 * Rows of {score text, name}, with row 0 the highest. paint rebuilds editedScores on every
	 * frame with the new entry inserted, and writes it to the store on OK.
	 */
	static String[][] topScores = { {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""} };
	static String[][] editedScores = { {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""} };
	/**
	 * End-of-game tally. countdownBonus moves basePoints, cowBonus and machineBonus into
	 * finalScore one point at a time.
	 */
	static int finalScore;
	static int basePoints;
	static short cowBonus;
	static short machineBonus;
	static byte cowCount;
	static byte machineCount;
	/**
	 * letterIndex 0 to 2 selects a letter and 3 selects OK. nameLetters holds indices into
	 * alphabet; only the first three build the name.
	 */
	static byte letterIndex;
	static final byte[] nameLetters = {0, 0, 0, -1};
	/**
	 * 40 symbols. changeNameLetter wraps its indices between 0 and 39, so that range must match
	 * the length of this array.
	 */
	static final String[] alphabet = {"A", "B", "C", "D", "E","F", "G", "H", "I", "J", "K", "L", "M", "N", "Ñ", "O","P", "Q", "R", "S", "T", "U", "V", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "_", "-", ".", " "};
	/**
	 * updateBlink shows the blinking item for 500 ms and hides it for 250 ms.
	 */
	static boolean cursorVisible ;
	static long lastBlinkTime;
	/**
	 * paint returns at once while this is set.
	 */
	volatile boolean painting;
	static final String scoreRecordName = "Score";
	static final String configRecordName = "Config";
	static RecordStore configStore;
	static RecordStore scoreStore;
	/**
	 * The Graphics from the most recent paint call. Every static draw helper draws through it, so
	 * they are only meaningful while paint is running.
	 */
	static Graphics graphics;
	/**
	 * gauge is the loading progress bar. It exists from the develop-logo ticks until the first
	 * main-menu paint sets it back to null.
	 */
	static Sprites sprites;
	static Gauge gauge;
	
	//key control
	static final int GAME_A = 512;
	static final int GAME_B = 256;
	static final int GAME_C = 1024;
	static final int GAME_D = 2048;
	static final int KEY_UP = 4;
	static final int KEY_DOWN = 128;
	static final int KEY_LEFT = 16;
	static final int KEY_RIGHT = 32;
	/**
	 * Time of the last 250 ms logic tick.
	 */
	static long lastFrameTime;
	
	// ...............................WALK MAP...........................
	static final byte[][] walkMap = {
		{0, 0, 0, 0, 0, 0}, 
		{1, 1, 1, 1, 1, 1}, 
		{1, 2, 2, 2, 2, 2}, 
		{1, 0, 0, 0, 0, 0}, 
		{1, 1, 1, 1, 1, 1}, 
		{0, 0, 0, 0, 0, 0}
	};

	// ...............................CELL CONTENT...........................
	static final byte[][] cellState = new byte[6][6];
	static final byte[][] initialCellState = {
			{17, 0, 0, 0, 0, 0},
			{16, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0},
			{0, 5, 5, 5, 5, 5},
			{8, 4, 4, 4, 4, 4},
			{9, 0, 0, 0, 0, 0}
	};
	/**
	 * Farmer screen position for each [row][col]. The {0,0} entries are exactly the cells walkMap
	 * never lets the cursor enter.
	 */
	static final int[][][] cursorPositions = {
		{{ 0, 0 },   { 0, 0 },   {   0, 0 },   {  0, 0 },   {   0, 0 },   {  0, 0 }},
		{{ 91, 75 },   { 89, 107 },   {   89, 137 },   {  89, 167 },   {   89, 197 },   {  89, 227 }},
		{{ 120, 77 },   { 108, 107 },   {  108, 137 },   { 108, 167 },   {  108, 197 },   { 108, 227 }},
		{{ 148, 78 },   { 0, 0 },   {  0, 0 },   { 0, 0 },   {  0, 0 },   { 0, 0 }},
		{{ 177, 80 },   { 179, 107 },   {  179, 137 },   { 179, 167 },   {  179, 197 },   { 179, 227 }},
		{{ 0, 0 },   { 0, 0 },   {  0, 0 },   { 0, 0 },   {  0, 0 },   {  0, 0 }}
	};
	/**
	 * Screen origin used by paint to draw each cell's content. Only cells with drawn codes have
	 * meaningful entries.
	 */
	static final int[][][] cellPositions = {
		{{0, 69}, {  0, 0}, {0, 0}, {0, 0}, {0, 0}, {  0, 0}},
		{{  0, 0}, {116,  120}, {116,  150}, {116,  180}, {116,  210}, {116,  240}},
		{{  0, 0}, {123,  109}, {123,  139}, {123,  169}, {123,  199}, {123,  229}},
		{{  0, 0}, {161,  113}, {161,  143}, {161,  173}, {161,  203}, {161,  233}},
		{{  0, 0}, {  0, 0}, {0, 0}, {0, 0}, {0, 0}, {  0, 0}},
		{{184, 49}, {  0, 0}, {0, 0}, {0, 0}, {0, 0}, {  0, 0}}
	};
	
		// ...............................IMAGES...........................
		
	static final int[][] cowSpriteOffsets = {
			{ 37, 56 }, { 0, 56 }, { 37, 28 }, { 0, 28 }, { 37, 0 }, { 0, 0 }, { 74, 0 }, { 74, 28 }, { 74, 69 }
	};
	/**
	 * Bucket frame under a cow: 0 is normal and 1 is the variant used for weights 0 and 6 to 8.
	 */
	static final int[][] bucketOffsets = {
			{ 0, 84 }, { 0, 107 }
	};
	/**
	 * Pin frame, indexed by the cow's blink value.
	 */
	static final int[][] pinOffsets = {
			{ 24, 84 }, { 24, 90 }
	};
	/**
	 * Indexed by symbolTimer - 1. run() decrements a fresh timer of 8 in updateCowAnimation before
	 * it repaints, so the highest index read is 6.
	 */
	static final int[][] symbolOffsets = {
			{ 37, 90 }, { 37, 90 }, { 37, 90 }, { 37, 90 }, { 45, 90 }, { 53, 90 }, { 61, 90 }
	};
	/**
	 * Indexed by iconTimer - 1, with the same 8-then-7 timing as symbolOffsets.
	 */
	static final int[][] iconOffsets = {
			{ 38, 85 }, { 38, 85 }, { 38, 85 }, { 38, 85 }, { 44, 85 }, { 44, 85 }, { 51, 85 }
	};
	/**
	 * Sheet offsets used for the fill bar (0), the silo (1), the tanker (2) and the machine (4).
	 */
	static final int[][] spriteOffsets = {
			{ 21, 96 }, { 92, 0 }, { 0, 0 }, { 0, 0 }, { 54, 106 }
	};
	/**
	 * Column-major table: rows 0 to 3 hold x, y, width and height, and column index - 1 selects
	 * the option. For example, option 1 is a 74x48 box at (26,131).
	 */
	static final int[][] highlightRects = {
			{ 26, 26 }, { 131, 183 }, { 74, 74 }, { 48, 48 }
	};

	/**
	 * loadMusic creates each player once. playSound stops and deallocates all of them before it
	 * starts one.
	 */
	static Player gameOverMusic;
	static Player roundEndMusic;
	static Player milkSound;
	static Player feedSound;
	static Player recordSound;
	static Player clickSound;
	static Player errorSound;

	/**
	 * The order matters: initGame creates Sprites and the players before anything draws. If either
	 * store fails to open, the state becomes the RMS error screen and no game loop thread is
	 * started.
	 */
	public MilkGame () {
		setFullScreenMode(true);
		initGame();
		openStores();
		if (scoreStore == null || configStore == null) {
			gameState = SCR_RMS_ERROR;
		} else {
			// A failed first-logo load only switches to the error screen; records are still loaded
			// and the loop is still started.
			if (sprites.loadFirstLogo() == -1) {
				gameState = SCR_LOAD_ERROR;
			}
			loadRecords(true, true);
			Display.getDisplay(GameMIDlet.instance).setCurrent(this);
			// Because paused is true, the thread's single run() call returns without queuing
			// another. The callSerially loop only begins when refreshDisplay clears the flag.
			GameMIDlet.paused = true;
			new Thread(this).start();
		}
	}

	/**
	 * Clears the paused flag, shows this canvas and queues run() again, which restarts the
	 * callSerially loop that run() keeps alive.
	 */
	protected final void refreshDisplay () {
		if (GameMIDlet.paused) {
			GameMIDlet.paused = false;
			Display.getDisplay(GameMIDlet.instance).setCurrent(this);
		}
		repaint();
		GameMIDlet.display.callSerially(this);
	}

	/**
	 * The next run() discards any pending key bits once the canvas has been hidden.
	 */
	public final void hideNotify () {
		hidden = true;
	}

	public final void showNotify () {
	}

	/**
	 * Game logic only advances when 250 ms have passed since the last tick. The repaint and the
	 * re-queue happen on every call, so the loop runs as often as the event thread allows.
	 */
	public final void run () {
		if (GameMIDlet.paused) { 
			return;
		}	
		long currentTime = System.currentTimeMillis();
		if (250L <= currentTime - lastFrameTime) {
			lastFrameTime = currentTime;
			frameCount += 1L;
			// Death takes priority over the alarm, and cows only update when neither is active.
			// The per-tick helpers run in every case.
			if (gameState == SCR_FARM) {
				wobbleLimit = 0;
				updateMoveTimer();
				updateFatDeaths();
				rollCowEvents();
				updateCowAnimation();
				updateWobble();
				decayError();
				if (lifeState > 0) {
				    // Counts down 8 ticks after a fatal death before the game-over screen.
				    if (deathTimer == 0) {
					    gameState = SCR_GAME_OVER;
					} else {
					    deathTimer--;
					}
				} else if (alarmState > 0) {
					updateAlarm();
					// When the alarm countdown ends, the round's milkPoints become pendingScore
					// and the transfer screen starts from step 0.
					if (alarmTimer == 0) {
						pendingScore = milkPoints;
						transferStep = 0;
						gameState = SCR_SAVE_POINTS_TO_CASH;
					} else {
					    alarmTimer--;
					}
				} else {
					// updateAlarm also runs during the alarm, so the exhaust keeps animating.
					updateCows();
					updateAlarm();
				}
			} else if (gameState == SCR_FIRST_LOGO) {
				// Each logo state calls its loader on every tick until drawStage moves on; a
				// result of -1 switches to the memory error screen.
				if (sprites.loadSecondLogo() == -1) {
					gameState = SCR_LOAD_ERROR;
				} 
			} else if (gameState == SCR_MILK_LOGO) {
				if (sprites.loadThirdLogo() == -1) {
					gameState = SCR_LOAD_ERROR;
				}
			} else if (gameState == SCR_DEVELOP_LOGO) {
				if (sprites.loadTitleImages() == -1) {
					gameState = SCR_LOAD_ERROR;
				}	
	            // A new Gauge is built on every tick in this state; the last one is the bar the
	            // loading screen draws and passes to loadGameImages.
	            gauge = new Gauge((short) 112, (short) 6, (short) 13, 5450012, 5450012, 5278990);
			} else if (gameState == SCR_LOADING) {
				if (sprites.loadGameImages(gauge, this) == -1) {
					gameState = SCR_LOAD_ERROR;
				}
			} else if (gameState == SCR_HELP) {
			   // Two ticks per frame: for example, a 14-frame page loops every 7 seconds.
			   if ((++animDelay) == 2) {
					if ((++animFrame) == framesPerHelpPage[helpPageIndex]) {
					   animFrame = 0;
			        }
					animDelay = 0;
				}			
			}
		}
		// The scroll has its own 50 ms timer, so it is checked on every call rather than only on
		// 250 ms ticks.
		if (gameState == SCR_FARM) {
		    if (alarmState > 0) {
			    updateScroll();
		    }
		}
		if (hidden) {
			keyBits = 0;
			hidden = false;
		}
		// serviceRepaints makes paint finish before the next run() is queued, so ticks and frames
		// never overlap.
		repaint();
		serviceRepaints();
		GameMIDlet.display.callSerially(this);
	}

	/**
	 * Draws the screen for gameState and also acts on waiting key input for that screen. Several
	 * handlers change gameState here, and the next frame draws the new screen.
	 */
	public final void paint (Graphics g) {
		graphics = g;
		if (painting || GameMIDlet.paused) {
			return;
		}
		painting = true;
		switch (gameState) {
			case SCR_FARM:
				clearBackground();
				drawBottomPanel();
				drawTotalScore();
				drawBucket((short) 24, (short) 219);
				drawSpareCows(horizontalMode);
				// Rows are drawn from 5 up to 0, so content in lower-numbered rows is painted over
				// the sprites of higher rows.
				for (int j = 5; j >= 0; j--) {
					for (int i = 0; i < 6; i++) {
						int x = cellPositions[j][i][0];
						int y = cellPositions[j][i][1];
						switch (cellState[j][i]) {
							case 2:
								drawCowSlot(x, y, j, i);
								break;
							case 5:
								// The food bar in column i belongs to cows[5 - i], the cow in the
								// same column.
								drawFillBar(x, y, cows[6 - i - 1].food);
								break;
							case 9:
								drawSilo(x, y);
								break;
							case 17:
								drawTanker(x, y);
								drawMilkPoints();
								break;
							case 32:
								drawMachine(x, y, j, i);
								break;
						}
					}
				}
				drawPlayerCursor();
				break;
		
			case SCR_FIRST_LOGO:
				drawStage(Sprites.firstLogo, 53, 64);
				break;

			case SCR_MILK_LOGO:
				drawStage(Sprites.secondLogo, 36, 64);
				break;
				
			case SCR_LOADING:
				drawTwoImages(Sprites.titleImage, 0, 0, Sprites.titleCaption, 20, 260);
				gauge.draw(graphics, (short) 64, (short)311);
				break;
				
			case SCR_MAIN_MENU:
				// Runs only on the first main-menu paint: a null gauge marks that the loading
				// images have already been released.
				if (gauge != null) {
				   gauge = null;
				   if (sprites.releaseLogos() == -1) {
				   	  gameState = SCR_LOAD_ERROR;
				   }
				   System.gc();
				}
				drawHomeScreen();
	
				if (keyReady) {
					if (keyBits == GAME_A) {
						switch (mainMenuSel) {
							// The cases match mainMenuItems. Loading uses startLevel(1), which
							// rebuilds the farm from the saved counts.
							case 0:
								stopAllMusic();
								gameState = SCR_FARM;
								startLevel((byte) 1);
								break;
							case 1:
								stopAllMusic();
								gameState = SCR_FARM;
								startLevel((byte) 0);
								// A new game stores one cow and no machines, so Load game appears
								// in the menu from then on.
								saveConfig("1", "0", new StringBuffer().append("").append(soundOn).toString());
								break;
							case 2:
								toggleSound();
								break;
							case 3:
								newHighScore = false;
								gameState = SCR_HIGH_SCORE_LIST;
								break;
							case 4:
								helpPageIndex = 0;
								buttonMode = 1;
								flashFrame = -1;
								previousState = SCR_MAIN_MENU;
								gameState = SCR_HELP;
								animDelay = 0;
								animFrame = 0;
								lifeState = 0;
								alarmState = 0;
								break;
							case 5:
								previousState = SCR_MAIN_MENU;
								gameState = SCR_CREDITS;
								break;
							case 6:
								GameMIDlet.instance.destroyApp(true);
								break;
							default:
								break;
						}
					} else if (keyBits == KEY_UP) {
						moveMainSelection(2);
					} else if (keyBits == KEY_DOWN) {
						moveMainSelection(3);
					}
					clearKeyInput();
				}
				break;
				
			case SCR_HELP:
				clearBackground();
				drawTanker(cellPositions[0][0][0], cellPositions[0][0][1]);
				drawSilo(cellPositions[5][0][0], cellPositions[5][0][1]);
				drawNavButtons();
				if (keyReady) {
					// Codes -11 and -10 leave help at once. The action key, or the soft key on the
					// highlighted side, activates the highlighted button.
					if (keyBits == 524288 || keyBits == 262144) {
						restorePreviousState();
					} else if (keyBits == GAME_A || ( buttonMode == 0 && keyBits == 32768) || (buttonMode == 1 && keyBits == 16384)) {
						if (buttonMode == 0) {
							if (helpPageIndex == 0) {
								restorePreviousState();
							} else {
								// The button on page 0 reads Quit, so it returns to the previous
								// screen; on other pages it goes back one page.
								if (--helpPageIndex < 0) {
							        helpPageIndex = 0;
								}
								animDelay = 0;
								animFrame = 0;
							}
						} else if (buttonMode == 1) {
							if (helpPageIndex == 5) {
								restorePreviousState();
							} else {
					         	// The clamp keeps helpPageIndex at 5, the last index with a frames
					         	// entry.
					         	if (++helpPageIndex == 6) {
								    helpPageIndex--;
								}
								animDelay = 0;
								animFrame = 0;
							}
						}
					} else if (keyBits == KEY_LEFT || keyBits == 32768) {
						buttonMode = 0;
					} else if (keyBits == KEY_RIGHT || keyBits == 16384) {
						buttonMode = 1;
					} 
					clearKeyInput();
				}
				
				for (int i = 0; i < 4; i++) {
					drawText(helpPages[helpPageIndex][i], 120, 220 + 18 * i, (byte) 0, (byte) 65);
				}
				
				// The help pages drive the shared farmer fields (cursorRow, farmerAction,
				// bucketLevel, bucketType) to animate. restorePreviousState puts them back when
				// help was opened from the pause menu.
				if (helpPageIndex == 0 && gameState == SCR_HELP) {
					cursorRow = helpFrames[helpPageIndex][animFrame][0];
					cursorCol = helpFrames[helpPageIndex][animFrame][1];
					farmerAction = 0;
					drawFillBar(cellPositions[3][1][0], cellPositions[3][1][1], (byte) 1);
					drawFillBar(cellPositions[3][2][0], cellPositions[3][2][1], (byte) 0);
					drawCow((cellPositions[2][1][0]), (cellPositions[2][1][1]), 37, 28, (byte) 3, 24, -2, 0, -5, 6, 0, true); 
					drawCow((cellPositions[2][2][0]), (cellPositions[2][2][1]), 37, 28, (byte) 3, 24, -2, 0, -5, 6, 0, true); 
					drawPlayerCursor();
				} else if (helpPageIndex == 1 && gameState == SCR_HELP) {
					cursorRow = helpFrames[helpPageIndex][animFrame][0];
					cursorCol = helpFrames[helpPageIndex][animFrame][1];
					farmerAction = helpFrames[helpPageIndex][animFrame][2];
					byte cowType = helpFrames[helpPageIndex][animFrame][3];
					bucketLevel = helpFrames[helpPageIndex][animFrame][4];
					if (bucketLevel > 0) {
						bucketType = 2;
					} else {
					    bucketType = 0;
					}
					drawBucket((short)24, (short)132);
					drawFillBar(cellPositions[3][1][0], cellPositions[3][1][1], (byte) 1);
					drawCow((cellPositions[2][1][0]), (cellPositions[2][1][1]), 37, 28, cowType, 24, -2, 0, -5, 6, 0, true); 
					drawPlayerCursor();
				} else if (helpPageIndex == 2 && gameState == SCR_HELP) {
			        cursorRow = helpFrames[helpPageIndex][animFrame][0];
					cursorCol = helpFrames[helpPageIndex][animFrame][1];
					farmerAction = helpFrames[helpPageIndex][animFrame][2];
					byte cowType = helpFrames[helpPageIndex][animFrame][3];
					bucketLevel = helpFrames[helpPageIndex][animFrame][4];
					if (bucketLevel > 0) {
					    bucketType = 1;
					} else {
					    bucketType = 0;
					}
					drawBucket((short)24, (short)132);
					drawFillBar(cellPositions[3][1][0], cellPositions[3][1][1], cowType);
					drawCow((cellPositions[2][1][0]), (cellPositions[2][1][1]), 37, 28, (byte) 3, 24, -2, 0, -5, 6, 0, true); 
					drawPlayerCursor();
				} else if (helpPageIndex == 3 && gameState == SCR_HELP) {
					cursorRow = 1;
					cursorCol = 1;
					farmerAction = 0;
					byte cowType = helpFrames[helpPageIndex][animFrame][0];
					drawFillBar(cellPositions[3][1][0], cellPositions[3][1][1], (byte)3);
					int cow_x = cellPositions[2][1][0];
					int cow_y = cellPositions[2][1][1];
					int w =37;
		            int h = 28;
					int bucketDY = -2;
					int pinDY = 6;
				    boolean drawBucket = true;
					int bucketSize = 0;
					// Weights 6 to 8 are fat-death frames: a smaller cow is drawn first, then a
					// larger sprite is drawn over it at a shifted origin with no bucket. Weight 0
					// uses the alternate bucket and pin placement.
					if (cowType == 6 || cowType == 7 || cowType == 8) {
						if (cowType == 6) {
					        drawCow(cow_x, cow_y, 37, 28, (byte) 5, 24, -2, 0, -5, 6, 0, false);
					        cow_x+= 12;
							cow_y-= 8;
							w = 31;
							h = 26;
						} else if (cowType == 7) {
						    drawCow(cow_x, cow_y, 37, 28, (byte) 3, 24, -2, 0, -5, 6, 0, false);
							cow_x+= 4;
							cow_y-= 16;
							w = 43;
							h = 41;
					    } else if (cowType == 8) {
						    drawCow(cow_x, cow_y, 37, 28, (byte) 1, 24, -2, 0, -5, 6, 0, false);
							cow_x-=1;
							cow_y-= 20;
							w = 48;
							h = 45;
					    }
					    bucketDY += 7;
					    pinDY += 12;
					    bucketSize = 1;
						drawBucket = false;
					} else if (cowType == 0) {
					    bucketDY += 7;
					    pinDY += 14;
					    bucketSize = 1;
					}
					
					drawCow(cow_x, cow_y, w, h, cowType, 24, bucketDY, bucketSize, -5, pinDY, 0, drawBucket);
					drawPlayerCursor();
				} else if (helpPageIndex == 4 && gameState == SCR_HELP) {
					cursorRow = helpFrames[helpPageIndex][animFrame][0];
					cursorCol = helpFrames[helpPageIndex][animFrame][1];
					farmerAction = helpFrames[helpPageIndex][animFrame][2];
					byte cowType1 = helpFrames[helpPageIndex][animFrame][3];
				    byte cowType2 = helpFrames[helpPageIndex][animFrame][4];
					drawFillBar(cellPositions[3][1][0], cellPositions[3][1][1], (byte)3);
					drawFillBar(cellPositions[3][2][0], cellPositions[3][2][1], (byte)0);
				    int bucketDY1 = -2;
					int pinDY1 =6;
					int bucketSize1 =0;
					// Weight 0 in either slot moves the bucket down 7 px and the pin down 14 px
					// and uses the second bucket frame, the same layout drawCowSlot uses.
					if (cowType1 ==0) {
						bucketDY1 += 7;
						pinDY1 += 14;
						bucketSize1 =1;
					} 		
					int bucketDY2 = -2;
					int pinDY2 =6;
					int bucketSize2 =0;
					if (cowType2 ==0) {
						bucketDY2 += 7;
						pinDY2 += 14;
						bucketSize2 =1;
					}
					drawCow((cellPositions[2][1][0]), (cellPositions[2][1][1]), 37, 28, cowType1, 24, bucketDY1, bucketSize1, -5, pinDY1, 0, true); 
				    drawCow((cellPositions[2][2][0]), (cellPositions[2][2][1]), 37, 28, cowType2, 24, bucketDY2, bucketSize2, -5, pinDY2, 0, true);
 				    drawPlayerCursor();
				} else if (helpPageIndex == 5) {
					for (int i = 0; i < 4; i++) {
						drawText(helpPages[helpPageIndex + 1][i], 120, 135 + 18 * i, (byte) 0, (byte) 65);
					}			
				} 
				break;
			
			case SCR_CREDITS:
				clearBackground();
				// Any key leaves the credits for the screen stored in previousState.
				for (int i = 0; i < 11; i++) {
					drawText(creditsLines[i], 120, 125 + 18 * i, (byte) 1, (byte) 65);
				}
				if (keyReady) {
					gameState = previousState;
					clearKeyInput();
				}
				break;
			
			case SCR_PAUSE_MENU:
				drawPauseScreen();
				if (keyReady) {
					if (keyBits == GAME_A) {
						switch (pauseMenuSel) {
							// Resume returns straight to the farm; the round state in memory was
							// never cleared.
							case 0:
								stopAllMusic();
								gameState = SCR_FARM;
								break;
							case 1:
								toggleSound();
								break;
							case 2:
								// The farmer fields are saved because the help animation
								// overwrites them; restorePreviousState copies them back.
								previousState = SCR_PAUSE_MENU;
								savedRow = cursorRow;
								savedCol = cursorCol;
								savedBucketType = bucketType;
								savedBucketLevel = bucketLevel;
								savedAction = farmerAction;
								helpPageIndex = 0;
								buttonMode = 1;
								animDelay = 0;
								animFrame = 0;				      		
								gameState = SCR_HELP;
								break;
							case 3:
								previousState = SCR_PAUSE_MENU;
								gameState = SCR_CREDITS;
								break;
							// Goes straight to the main menu. A new game or a loaded game there
							// resets the round through startLevel.
							case 4:
								gameState = SCR_MAIN_MENU;
								break;
							default:
								break;
						}
					} else if (keyBits == KEY_UP) {
						movePauseSelection(2);
					} else if (keyBits == KEY_DOWN) {
						movePauseSelection(3);
					}
					clearKeyInput();
				}
				break;
			
			case SCR_SAVE_POINTS_TO_CASH:
				// Step 0 lets one frame draw, step 1 pauses 500 ms on the paint thread and
				// discards buffered keys, and step 2 moves one point per paint.
				if (transferStep == 0) {
					transferStep++;
				} else if (transferStep == 1) {
					sleepMs(500);
					clearKeyInput();
					transferStep++;
				}
				// A key at step 2 skips the count. For example, with pendingScore 40 and score
				// 260, score becomes 300 at once.
				if (keyReady && pendingScore > 0) {
					if (transferStep == 2) {
						score += pendingScore;
						pendingScore = 0;
						clearBackground();
						drawTitleBanner();
						drawWalletScore();
						clearKeyInput();
						break;
					}
				}
				if (pendingScore == 0) {
					sleepMs(500);
					// A score above 9999 wins the game; otherwise the shop opens with a
					// preselected affordable option.
					if (score > 9999) {
						gameState = SCR_GAME_WON;
					} else {
						pickBuyOption();
						gameState = SCR_BUY;
					}
					clearKeyInput();
					break;
				}
				clearBackground();
				drawTitleBanner();
				if (transferStep == 2) {
					transferPending();
				}		
			    drawWalletScore();
				break;
			case SCR_BUY:
				clearBackground();
				drawTitleBanner();
				drawScore();
				drawBuyButtons();
				if (keyReady) {
					// Confirms with the action key, with the left soft key while a buy option is
					// highlighted, or with the right soft key while Exit is highlighted.
					if (keyBits == GAME_A || (keyBits == 32768 && buyChoice != 0) || (keyBits == 16384 && buyChoice == 0)) {
						if (buyChoice == 1 || (keyBits == 32768 && buyChoice == 1)) {
							// For example, with score 350 and the machine chosen, score drops to
							// 50 and one machine is added and saved.
							score -= optionCosts[1];
							setUpStalls(1, 0, true);
						} else if (buyChoice == 2 || (keyBits == 32768 && buyChoice == 2)) {
							score -= optionCosts[2];
							setUpStalls(0, 1, true);
						} else { setUpStalls(0, 0, true); }
						// Mode 2 has no case in startLevel, so only the round fields reset; the
						// cows, score and spare cows set up above are kept.
						startLevel((byte) 2);
						gameState = SCR_FARM;
							
					} else if (keyBits == KEY_LEFT || keyBits == 32768) {
						moveBuySelection(1);
					} else if (keyBits == KEY_RIGHT || keyBits == 16384) {
					    moveBuySelection(0);
					} else if (keyBits == KEY_UP) {
						moveBuySelection(2);
					} else if (keyBits == KEY_DOWN) {
						moveBuySelection(3);
					}
					clearKeyInput();
				}
				break;
				
			case SCR_GAME_WON:
				clearBackground();
				drawLogo();
				drawText("Congratulations!!!", 120, 125, (byte) 1, (byte) 65);
				drawText("You are the best!", 120, 150, (byte) 0, (byte) 65);
				drawText("- Press any key -", 120, 240, (byte) 7, (byte) 65);
				if (keyReady) {
					cowCount = 0;
					machineCount = 0;
					cowBonus = 0;
					machineBonus = 0;
					finalScore = 0;
					basePoints = score;
					// Tallies survivors for the bonus. For example, 3 living cows and 2 machines
					// give cowBonus 300 and machineBonus 600.
					for (int cow = 4; cow >= 0; cow--) {
						if (cows[cow] != null) {
							if (cows[cow].present && !cows[cow].dead) { 
							    cowCount++;
							    cowBonus += optionCosts[1];
							}
							if (cows[cow].hasMachine) {
							    machineCount++;
							    machineBonus += optionCosts[2];
							}
						}
					}			
					bonusStep = 0;
					gameState = SCR_END_POINTS_COUNTING;
					clearKeyInput();
				}
				break;
				
			case SCR_GAME_OVER:
				clearBackground();
				drawLogo();
				drawText("GAME OVER", 120, 125, (byte) 1, (byte) 65);
				// lifeState 1 means a cow died with no spare left; 2 means the last living cow
				// died.
				if (lifeState == 1) {
					drawText("You have no lives left", 120, 150, (byte) 0, (byte) 65);
				} else {
					drawText("You have no cows left", 120, 150, (byte) 0, (byte) 65);
				}
			    drawText("- Press any key -", 120, 240, (byte) 7, (byte) 65);
			    drawCow(94, 180, 37, 28, (byte) 0, 24, 5, 1, -5, 20, 1, true); 
				if (keyReady) {
					cowCount = 0;
					machineCount = 0;
					cowBonus = 0;
					machineBonus = 0;
					finalScore = 0;
					basePoints = score;
					// Same survivor tally as the won screen.
					for (int cow = 4; cow >= 0; cow--) {
						if (cows[cow] != null) {
							if (cows[cow].present && !cows[cow].dead) {
							    cowCount++;
								cowBonus += optionCosts[1];
							}
							if (cows[cow].hasMachine) {
							    machineCount++;
								machineBonus += optionCosts[2];
							}
						}
					}
					bonusStep = 0;
					gameState = SCR_END_POINTS_COUNTING;
					clearKeyInput();
				}
				break;
			case SCR_HIGH_SCORE_LIST:
				updateBlink();
				clearBackground();
				drawText("TOP SCORE", 120, 120, (byte) 1, (byte) 65);
			    int item = 0;
				// Rebuilds the table with the new entry at row rankIndex and the stored rows
				// shifted down. For example, rankIndex 1 gives stored rows 0, new, 1, 2, 3, and
				// stored row 4 drops out. With rankIndex -1 the table is a copy of topScores.
				for (int record = 0; record < 5; record++) {
					if (rankIndex == record) {
						String name = new StringBuffer().append(alphabet[nameLetters[0]]).append("").append(alphabet[nameLetters[1]]).append("").append(alphabet[nameLetters[2]]).toString();
						drawText(new StringBuffer().append("").append(finalScore).toString(), 110, 130 + 18 * record, (byte) 1, (byte) 24);
						if (cursorVisible) {
							drawText(name, 130, 130 + 18 * record, (byte) 1, (byte) 20);
						}
						editedScores[record][0] = new StringBuffer().append("").append(finalScore).toString();
						editedScores[record][1] = new StringBuffer().append("").append(name).toString();
					} else {
						drawText(topScores[item][0], 110, 130 + 18 * record, (byte) 0, (byte) 24);
						drawText(topScores[item][1], 130, 130 + 18 * record, (byte) 0, (byte) 20);
					    editedScores[record][0] = topScores[item][0];
						editedScores[record][1] = topScores[item][1];
						item++;
					}
				}
				// The item selected by letterIndex is drawn only during the visible half of the
				// blink; the others are drawn steadily.
				if (newHighScore) {
					if (letterIndex == 0) {
						if (cursorVisible) { 
						    drawText(alphabet[nameLetters[0]], 89, 240, (byte) 1, (byte) 65);
						}
					} else {
						drawText(alphabet[nameLetters[0]], 89, 240, (byte) 0, (byte) 65);
					}
					if (letterIndex == 1) {
						if (cursorVisible) {
						    drawText(alphabet[nameLetters[1]], 99, 240, (byte) 1, (byte) 65);
						}
					} else {
						drawText(alphabet[nameLetters[1]], 99, 240, (byte) 0, (byte) 65);
					}
					if (letterIndex == 2) {
						if (cursorVisible) {
						    drawText(alphabet[nameLetters[2]], 109, 240, (byte) 1, (byte) 65);
						}
					} else {
						drawText(alphabet[nameLetters[2]], 109, 240, (byte) 0, (byte) 65);
					}
					if (letterIndex == 3) {
						if (cursorVisible) {
						    drawText("OK", 150, 240, (byte) 1, (byte) 65);
					    }
					} else {
						drawText("OK", 150, 240, (byte) 0, (byte) 65);
					}
					if (keyReady) {
						if (keyBits == GAME_A) {
							if (letterIndex == 3) {
								// Writes the merged table, then rereads only the scores so
								// topScores matches what was stored.
								saveScores(editedScores[0][0], editedScores[0][1], editedScores[1][0], editedScores[1][1], editedScores[2][0], editedScores[2][1], editedScores[3][0], editedScores[3][1], editedScores[4][0], editedScores[4][1]);
								loadRecords(false, true);
								newHighScore = false;
								rankIndex = -1;
								gameState = SCR_HIGH_SCORE_LIST;
							} else {
								moveNameCursor(0);
							}
						} else if (keyBits == KEY_LEFT) {
							moveNameCursor(1);
						} else if (keyBits == KEY_RIGHT) {
							moveNameCursor(0);
						} else if (keyBits == KEY_UP) {
							changeNameLetter(2);
						} else if (keyBits == KEY_DOWN) {
							changeNameLetter(3);
						}
						clearKeyInput();
					}
				} else {
					drawText("- Press any key -", 120, 240, (byte) 7, (byte) 65);
					if (keyReady) {
						gameState = SCR_MAIN_MENU;
						clearKeyInput();
					}
				}
				drawCursorIcon();
				break;
			
			case SCR_END_POINTS_COUNTING:
				if (bonusStep == 0) {
					bonusStep++;
				} else if (bonusStep == 1) {
					sleepMs(1000);
					bonusStep++;
				}
				// A key at step 2 adds the whole remaining tally at once and skips to step 3.
				if (keyReady && bonusStep == 2) {
					if (basePoints > 0 || cowBonus > 0 || machineBonus > 0) {
						clearKeyInput();
						finalScore += basePoints + cowBonus + machineBonus;
						basePoints = 0;
						cowBonus = 0;
						machineBonus = 0;
						bonusStep++;
						clearBackground();
						drawLogo();
						drawBonusSummary();
						break;
					} 
				}
				// Step 3 works out whether finalScore enters the table; this must happen after the
				// tally is complete.
				if (bonusStep == 3) {
					clearBackground();
					drawLogo();
					computeHighScoreRank();
					drawBonusSummary();
					bonusStep++;
					break;
				}
				if (bonusStep == 4) {
					sleepMs(500);
					if (newHighScore) {
						// Converts the count from the bottom into a table row. For example, 300
						// against 500, 250, 200, 100, 50 beats four scores, so rankIndex is 3 and
						// 4 - 3 = 1 puts it in the second row.
						rankIndex = (byte) (4 - rankIndex);
						startNameEntry();
						if (soundOn == 1) {
						    playSound((byte) 0); 
					    }
					}
					gameState = SCR_HIGH_SCORE_LIST;
					clearKeyInput();
					break;
				}
				clearBackground();
				drawLogo();
				drawBonusSummary();
			    // Step 2 moves one point per paint until countdownBonus moves on to step 3.
			    if (bonusStep == 2) {
					countdownBonus();
			    }	
				break;
				
			// Plain red text with the clip reset, because the sprite images may not exist. Any key
			// exits.
			case SCR_LOAD_ERROR:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16711680);
				graphics.drawString("ERROR:", 1, 1, 20);
				graphics.drawString("Lack of memory.", 1, 15, 20);
				graphics.drawString("Free space.", 1, 30, 20);
				if (keyReady) {
					GameMIDlet.instance.destroyApp(true);
				}
				break;
				
			case SCR_RMS_ERROR:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16711680);
				graphics.drawString("ERROR:", 1, 1, 20);
				graphics.drawString("Register error.", 1, 15, 20);
				graphics.drawString("Reinstall the game.", 1, 30, 20);
				if (keyReady) {
					GameMIDlet.instance.destroyApp(true);
				}
				break;

			case SCR_DEVELOP_LOGO:
				drawStage(Sprites.thirdLogo, 31, 101);
				break;
		}
		painting = false;
	}

	/**
	 * Returns to previousState, and after help opened from the pause menu also restores the farmer
	 * fields the help animation changed.
	 */
	static final void restorePreviousState() {
		gameState = previousState;
		if (gameState == SCR_PAUSE_MENU) {
			cursorRow = savedRow;
			cursorCol = savedCol;
			bucketType = savedBucketType;
			bucketLevel = savedBucketLevel;
			farmerAction = savedAction;
		}
	}

	static final void openStores() {
		scoreStore = openStore(scoreRecordName);
		configStore = openStore(configRecordName);
	}

	/**
	 * Returns null on failure, and the constructor treats null as the RMS error screen.
	 */
	static final RecordStore openStore(String name) {
		try {
			return RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException ex) {
			return null;
		}
	}

	/**
	 * Only the first record in each store is read. An empty store receives a default record first:
	 * the config default has no saved cows or machines and sound on. Any exception leaves the
	 * fields as they were.
	 */
	static final void loadRecords(boolean loadConfig, boolean loadScores) {
		try {
			if (loadConfig) {
				RecordEnumeration re;
				byte[] data;
				if ((re = configStore.enumerateRecords(null, null, false)).hasNextElement()) {
					int recordId = re.nextRecordId();
					data = new byte[configStore.getRecordSize(recordId)];
					configStore.getRecord(recordId, data, 0);
				} else {
					data = ConfigCodec.encode("0", "0", "1");
					configStore.addRecord(data, 0, data.length);
				}
				savedCows = Integer.parseInt(ConfigCodec.readCows(data));
				savedMachines = Integer.parseInt(ConfigCodec.readMachines(data));
				soundOn = Integer.parseInt(ConfigCodec.readSound(data));
			}
			if (loadScores) {
				RecordEnumeration re;
				byte[] data;
				if ((re = scoreStore.enumerateRecords(null, null, false)).hasNextElement()) {
					int recordId = re.nextRecordId();
					data = new byte[scoreStore.getRecordSize(recordId)];
					scoreStore.getRecord(recordId, data, 0);
				} else {
					data = ScoreCodec.encode("500", "COW", "250", "MOO", "200", "HAY", "100", "PEN", "50", "FRM");
					scoreStore.addRecord(data, 0, data.length);
				}
				topScores[0][0] = ScoreCodec.readScore1(data);
				topScores[0][1] = ScoreCodec.readName1(data);
				topScores[1][0] = ScoreCodec.readScore2(data);
				topScores[1][1] = ScoreCodec.readName2(data);
				topScores[2][0] = ScoreCodec.readScore3(data);
				topScores[2][1] = ScoreCodec.readName3(data);
				topScores[3][0] = ScoreCodec.readScore4(data);
				topScores[3][1] = ScoreCodec.readName4(data);
				topScores[4][0] = ScoreCodec.readScore5(data);
				topScores[4][1] = ScoreCodec.readName5(data);
			}
		} catch (RecordStoreFullException ex1) {
		} catch (Exception ex2) {
		}
	}

	/**
	 * Only replaces the first existing record; if the store is empty nothing is written.
	 * loadRecords creates that record at startup.
	 */
	static final void saveConfig(String cowText, String machineText, String soundText) {
		try {
			RecordEnumeration re;
			if ((re = configStore.enumerateRecords(null, null, false)).hasNextElement()) {
				int recordId = re.nextRecordId();
				byte[] data = ConfigCodec.encode(cowText, machineText, soundText);
				configStore.setRecord(recordId, data, 0, data.length);
			}
		} catch (RecordStoreFullException ex1) {
		} catch (Exception ex2) {
		}
	}

	/**
	 * Same single-record update as saveConfig, for the five score/name pairs.
	 */
	static final void saveScores(String score1, String name1, String score2, String name2, String score3, String name3, String score4, String name4, String score5, String name5) {
		try {
			RecordEnumeration re;
			if ((re = scoreStore.enumerateRecords(null, null, false)).hasNextElement()) {
				int recordId = re.nextRecordId();
				byte[] data = ScoreCodec.encode(score1, name1, score2, name2, score3, name3, score4, name4, score5, name5);
				scoreStore.setRecord(recordId, data, 0, data.length);
			}
		} catch (RecordStoreFullException ex1) {
		} catch (Exception ex2) {
		}
	}

	/**
	 * Blocks the calling thread. It is called from paint, so drawing and input wait for the full
	 * delay.
	 */
	final void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
		}
	}

	/**
	 * Stores the new sound setting together with the current saved cow and machine counts.
	 */
	final void toggleSound() {
		if (soundOn == 1) {
			soundOn = 0;
			stopAllMusic();
		} else {
			soundOn = 1;
		}
		saveConfig(new StringBuffer().append("").append(savedCows).toString(), new StringBuffer().append("").append(savedMachines).toString(), new StringBuffer().append("").append(soundOn).toString());
	}

	static final void clearKeyInput() {
		keyReady = false;
		keyBits = 0;
	}

	static final void clearScreen(int color) {
		graphics.setColor(color);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * cfg picks the colour and font; an unknown value keeps the previous ones. The anchors used
	 * here are Graphics constants: 20 is TOP|LEFT, 24 is TOP|RIGHT and 65 is BASELINE|HCENTER.
	 */
	static final void drawText(String msg, int x, int y, byte cfg, byte anchor) {
		switch (cfg) {
			case 0:
				graphics.setColor(13684944);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				break;
			case 1:
				graphics.setColor(16777215);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				break;
			case 2:
				graphics.setColor(0);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				break;
			case 3:
				graphics.setColor(16777215);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				break;
			case 4:
				graphics.setColor(0);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				break;
			case 5:
				graphics.setColor(16777215);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				break;
			case 6:
				graphics.setColor(13684944);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				break;
			case 7:
				graphics.setColor(0);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				break;
			case 8:
				graphics.setColor(13684944);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				break;
			case 9:
				graphics.setColor(16777215);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				break;
		}
		graphics.drawString(msg, x, y, anchor);
	}

	/**
	 * Moves to the next screen after 8 ticks if a key is pressed, or after 12 ticks anyway (&&
	 * binds before ||), so about 2 or 3 seconds.
	 */
	static final void drawStage(Image img, int x, int y) {
		clearScreen(16777215);
		graphics.drawImage(img, x, y, 20);
		if (keyReady && frameCount >= 8L || frameCount >= 12L) {
		    if (gameState == SCR_FIRST_LOGO) {
				gameState = SCR_MILK_LOGO;
			} else if (gameState == SCR_MILK_LOGO) {
               gameState = SCR_DEVELOP_LOGO;
			} else if (gameState == SCR_DEVELOP_LOGO) {
			   gameState = SCR_LOADING;
			}
			frameCount = 0L;
			clearKeyInput();
		}
	}

	/**
	 * After 8 ticks it leaves the loading screen with gameState++, which depends on the state
	 * numbering.
	 */
	final void drawTwoImages(Image img1, int x1, int y1, Image img2, int x2, int y2) {
		clearScreen(16777215);
		graphics.drawImage(img1, x1, y1, 20);
		graphics.drawImage(img2, x2, y2, 20);
		if (frameCount >= 8L) {
			gameState++;
			frameCount = 0L;
			if (soundOn == 1) {
			   playSound((byte) 1);
			}
			clearKeyInput();
		}
	}

	static final void drawHomeScreen() {
		clearBackground();
		graphics.drawImage(Sprites.menuDecoration, 46, 251, 20);
		graphics.drawImage(Sprites.menuDecoration, 188, 251, 20);
		graphics.drawImage(Sprites.titleCaption, 20, 260, 20);
		drawMainMenu();
	}

	/**
	 * Hidden items keep their rows: with Load game hidden, the first row 105 px down stays empty.
	 * A selection of -1 means reset and is set to the first visible item. The drip's y, 111 + 20 *
	 * sel, lines up with the item rows.
	 */
	static final void drawMainMenu() {
		String soundState = "";
		int start = 0;
		// "Load game" is only offered when a saved game exists
		if (savedCows == 0) {
			start = 1;
		}
		if (mainMenuSel == -1) {
			mainMenuSel = start;
		}
		for (int i = start; i < 7; i++) {
			soundState = "";
			if (i == 2) {
				if (soundOn == 0) {
					soundState = ": OFF";
				} else {
					soundState = ": ON";
				}
			}
			String label = new StringBuffer().append(mainMenuItems[i]).append(soundState).toString();
			int style;
			if (mainMenuSel == i) {
			    style = 9;
			} else {
			    style = 8;
			}
			drawText(label, 73, 105 + 20 * i, (byte) style, (byte) 20);
		}
		drawDrip(55, 111 + 20 * mainMenuSel);
	}

	static final void drawPauseScreen() {
		clearBackground();
		drawPauseMenu();
	}

	/**
	 * Same layout as the main menu, with all five items always shown.
	 */
	static final void drawPauseMenu() {
		String soundState = "";
		int start = 0;
		if (pauseMenuSel == -1) {
			pauseMenuSel = start;
		}
		for (int i = start; i < 5; i++) {
			soundState = "";
			if (i == 1) {
				if (soundOn == 0) {
					soundState = ": OFF";
				} else {
					soundState = ": ON";
				}
			}
			String label = new StringBuffer().append(pauseMenuItems[i]).append(soundState).toString();
			int style;
			if (pauseMenuSel == i) {
			    style = 9;
			} else {
			    style = 8;
			}
			drawText(label, 73, 105 + 20 * i, (byte) style, (byte) 20);
		}
		drawDrip(55, 111 + 20 * pauseMenuSel);
	}

	/**
	 * Draws the running tally at fixed positions, each value right-aligned at x 196.
	 */
	final void drawBonusSummary() {
		drawText("Points", 59, 95, (byte) 6, (byte) 20);
		drawText("= ", 145, 95, (byte) 6, (byte) 20);
		drawText(new StringBuffer().append("").append(basePoints).toString(), 196, 95, (byte) 6, (byte) 24);
		drawText(new StringBuffer().append("x ").append(cowCount).toString(), 119, 135, (byte) 6, (byte) 20);
		drawText("= ", 145, 135, (byte) 6, (byte) 20);
		drawText(new StringBuffer().append("").append(cowBonus).toString(), 196, 135, (byte) 6, (byte) 24);
		drawText(new StringBuffer().append("x ").append(machineCount).toString(), 119, 172, (byte) 6, (byte) 20);
		drawText("= ", 145, 172, (byte) 6, (byte) 20);
		drawText(new StringBuffer().append("").append(machineBonus).toString(), 196, 172, (byte) 6, (byte) 24);
		drawText("+", 135, 190, (byte) 6, (byte) 20);
		graphics.drawLine(150, 198, 200, 198);
		drawText("Total", 59, 205, (byte) 6, (byte) 20);
		drawText("= ", 145, 205, (byte) 6, (byte) 20);
		drawText(new StringBuffer().append("").append(finalScore).toString(), 196, 205, (byte) 6, (byte) 24);
        drawCow(59, 125, 37, 28, (byte) 3, 24, -2, 0, -5, 6, 0, true); 
        drawMachineIcon(76, 165);
	}

	static final void drawBuySelection() {
		if (buyChoice == 1) {
		    drawSelectionRect(1);
		} else if (buyChoice == 2) {
		    drawSelectionRect(2);
		}
	}

	/**
	 * The highlighted button is drawn white (cfg 3); with a buy option chosen, its rectangle is
	 * drawn too.
	 */
	static final void drawBuyButtons() {
		if (buyChoice ==0) {
		    drawText("Exit", 185, 253, (byte) 3, (byte) 65);
			drawText("Buy", 55, 253, (byte) 2, (byte) 65);
		} else {
			drawText("Exit", 185, 253, (byte) 2, (byte) 65);
			drawText("Buy", 55, 253, (byte) 3, (byte) 65);
			drawBuySelection();
		}
	}
	
	/**
	 * The left button reads Quit on the first page and the right one reads Quit on page 5;
	 * otherwise they read Back and Next.
	 */
	static final void drawNavButtons() {
		String s1 = "Quit";
	    if (helpPageIndex>0) {
			s1 = "Back";
		}		
		String s2 = "Quit";
	    if (helpPageIndex <5){ 
			s2 = "Next";
		}		 
		graphics.setClip(0,0,240,320);
		if (buttonMode == 0) {
			drawText(s1, 8, 302, (byte) 3, (byte) 20);
		    drawText(s2, 232, 302, (byte) 2, (byte) 24);
		} else if (buttonMode == 1) {
		    drawText(s1, 8, 302, (byte) 2, (byte) 20);
		    drawText(s2, 232, 302, (byte) 3, (byte) 24);
		}
	}

	/**
	 * Two nested rectangles give a 2 px white border; the colour is reset to black afterwards.
	 */
	static final void drawSelectionRect(int index) {
		graphics.setColor(16777215);
		int x = highlightRects[0][index - 1];
		int y = highlightRects[1][index - 1];
		int width = highlightRects[2][index - 1];
		int height = highlightRects[3][index - 1];
		graphics.drawRect(x, y, width - 1, height - 1);
		graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
		graphics.setColor(0);
	}

	static final void drawLogo() {
		graphics.drawImage(Sprites.headerLogo, 11, 45, 20);
	}

	static final void drawTitleBanner() {
		drawLogo();
		graphics.drawImage(Sprites.scoreBanner, 26, 88, 20);
	}

	public final void drawWalletScore() {
		drawText(new StringBuffer().append("").append(pendingScore).toString(), 125, 94, (byte) 4, (byte) 24);
		drawText(new StringBuffer().append("").append(score).toString(), 208, 102, (byte) 5, (byte) 24);
	}
	
	public final void drawScore() {
		drawText(new StringBuffer().append("").append(score).toString(), 208, 102, (byte) 5, (byte) 24);
	}

	/**
	 * Draws the background image and fills everything below y 96 with one solid colour.
	 */
	static final void clearBackground() {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(Sprites.background, 0, 0, 20);
		graphics.setColor(5344781);
		graphics.fillRect(0, 96, 240, 224);
		graphics.setColor(0);
	}

	static final void drawBottomPanel() {
		graphics.setClip(0, 189, 102, 131);
		graphics.drawImage(Sprites.bottomPanel, 0, 189, 20);
	}

	/**
	 * Clips to one 30x30 cell at the farmer's position and shifts the whole sheet so the chosen
	 * cell falls inside it. For example, idle at row 1, column 0 reads {3,2}, and the sheet is
	 * drawn at (91 - 90, 75 - 60).
	 */
	static final void drawPlayerCursor() {
		graphics.setClip(cursorPositions[cursorRow][cursorCol][0], cursorPositions[cursorRow][cursorCol][1], CELL_WIDTH, CELL_HEIGHT);
		int offsetX;
		int offsetY;
		if (lifeState > 0) {
			offsetX = alarmFrameCells[0][0] * CELL_WIDTH;
			offsetY = alarmFrameCells[0][1] * CELL_HEIGHT;
		} else if (alarmState > 0) {
			if (alarmTimer % 2 == 1) {
				offsetX = alarmFrameCells[1][0] * CELL_WIDTH;
			    offsetY = alarmFrameCells[1][1] * CELL_HEIGHT;
			} else {
				offsetX = alarmFrameCells[2][0] * CELL_WIDTH;
			    offsetY = alarmFrameCells[2][1] * CELL_HEIGHT;
			}
		} else {
			offsetX = playerFrameCells[cursorRow + rowDelta[farmerAction]][cursorCol][0] * CELL_WIDTH;
			offsetY = playerFrameCells[cursorRow + rowDelta[farmerAction]][cursorCol][1] * CELL_HEIGHT;
		}
		graphics.drawImage(Sprites.playerSprites, cursorPositions[cursorRow][cursorCol][0] - offsetX, cursorPositions[cursorRow][cursorCol][1] - offsetY, 20);
	}

	static final void drawCursorIcon() {
		graphics.setClip(45, 90, CELL_WIDTH, CELL_HEIGHT);
		graphics.drawImage(Sprites.playerSprites, -15, 60, 20);
	}

	/**
	 * Draws the pin, the body and the bucket from one sheet, each through its own clip rectangle.
	 * Weights 6 to 8 draw the body only.
	 */
	static final void drawCow(int x, int y, int w, int h, byte cowType, int bucketDX, int bucketDY, int bucketSize, int pinDX, int pinDY, int pinSize, boolean drawBucket) {
		if (cowType != 6 && cowType != 7 && cowType != 8) {
			graphics.setClip(x + pinDX, y+ pinDY, 13, 6);
			int offX = pinOffsets[pinSize][0];
			int offY = pinOffsets[pinSize][1];
			graphics.drawImage(Sprites.cowSprites, (x + pinDX) - offX, (y + pinDY) - offY, 20);
		}
		graphics.setClip(x, y, w, h);
		int offX = cowSpriteOffsets[cowType][0];
		int offY = cowSpriteOffsets[cowType][1];
		graphics.drawImage(Sprites.cowSprites, x - offX, y - offY, 20);
		if ((cowType != 6 && cowType != 7 && cowType != 8) && drawBucket) {
		    graphics.setClip(x+ bucketDX, y+ bucketDY, 21, 23);
			offX = bucketOffsets[bucketSize][0];
			offY = bucketOffsets[bucketSize][1];
			graphics.drawImage(Sprites.cowSprites, (x + bucketDX) - offX, (y + bucketDY) - offY, 20);
		}
	}

	/**
	 * cowH is the grid column, and the cow is cows[5 - cowH]. A fed, living cow's bucket moves by
	 * its bob value. Weights 6 to 8 first draw a weight-5, 3 or 1 cow, then move the origin and
	 * size for the larger overlay.
	 */
	final static void drawCowSlot(int x, int y, int cowV, int cowH) {
	    byte cowType = cows[6 - cowH - 1].weight;
		int bucketDY = -2;
		if (cows[6 - cowH - 1].food > 0 && ! cows[6 - cowH - 1].dead) {
			bucketDY = -2 + cows[6 - cowH - 1].bob;
		}
		int pinDY = 6;
		int bucketSize = 0;
		int w = 37;
		int h = 28;
		byte pinSize = cows[6 - cowH - 1].blink;
			if (cowType == 6 || cowType == 7 || cowType == 8) {
			    if (cowType == 6) {
			        drawCow(x, y, 37, 28, (byte) 5, 24, bucketDY, 0, -5, 6, pinSize, false);
			        x+= 12;
					y-= 8;
					w = 31;
					h = 26;
				} else if (cowType == 7) {
				    drawCow(x, y, 37, 28, (byte) 3, 24, bucketDY, 0, -5, 6, pinSize, false);
					x+= 4;
					y-= 16;
					w = 43;
					h = 41;
			    } else if (cowType == 8) {
				    drawCow(x, y, 37, 28, (byte) 1, 24, bucketDY, 0, -5, 6, pinSize, false);
					x-= 1;
					y-= 20;
					w = 48;
					h = 45;
				}
			    bucketDY += 7;
				pinDY += 12;
				bucketSize = 1;
			} else if (cowType ==0) {
			    bucketDY += 7;
			    pinDY += 14;
				bucketSize =1;
			}
			// The symbol and the icon are drawn above the cow only while their timers run; the
			// timer value picks the frame.
			if (cows[6 - cowH - 1].symbolTimer > 0) {
			byte symbol = cows[6 - cowH - 1].symbolTimer;
			int offX = symbolOffsets[symbol - 1][0];
			int offY = symbolOffsets[symbol - 1][1];
			graphics.setClip(x -2, y + 12, 8, 16);
			graphics.drawImage(Sprites.cowSprites, (x -2) - offX, (y + 12) - offY, 20);
			}
			if (cows[6 - cowH - 1].iconTimer > 0) {
				byte icon = cows[6 - cowH - 1].iconTimer;
				int offX = iconOffsets[icon-1][0];
				int offY = iconOffsets[icon-1][1];
				// Icon values 7, 6 and 5 sit progressively lower; every value up to 4 shares the
				// lowest spot.
				if (icon == 7) {
					graphics.setClip(x -3, y + 13, 5, 4);
					graphics.drawImage(Sprites.cowSprites, (x -3) - offX, (y + 13) - offY, 20);
				} else if (icon == 6) {
					graphics.setClip(x -3, y + 17, 5, 4);
                    graphics.drawImage(Sprites.cowSprites, (x -3) - offX, (y + 17) - offY, 20);
				} else if (icon == 5) {
					graphics.setClip(x -3, y + 20, 5, 4);
                    graphics.drawImage(Sprites.cowSprites, (x -3) - offX, (y + 20) - offY, 20);
				} else if (icon <= 4) {
					graphics.setClip(x -3, y + 22, 5, 4);
                    graphics.drawImage(Sprites.cowSprites, (x -3) - offX, (y + 22) - offY, 20);				
				}
			}
			drawCow(x, y, w, h, cowType, 24, bucketDY, bucketSize, -5, pinDY, pinSize, true);
	}
	
	/**
	 * Draws the bar frame, then level orange 3 px blocks from the bottom up. For example, level 4
	 * fills y + 4 to y + 16.
	 */
	final static void drawFillBar(int x, int y, byte level) {
		graphics.setClip(x, y,16, 24);
		int offX = spriteOffsets[0][0];
		int offY = spriteOffsets[0][1];
		graphics.drawImage(Sprites.cowSprites, x - offX, y - offY, 20);
		graphics.setColor(16750848);
		for (byte i = 0; i < level; i++) {
			graphics.fillRect(x+ 5, y + 16 - 3 * (i + 1), 6, 3);
		}
		graphics.setColor(0);
	}

	final static void drawMachine(int x, int y, int cowV, int cowH) {
		// The indicator is red only while the machine runs and the round is active; otherwise it
		// is blue.
		if (cows[6 - cowH - 1].machineOn == 1 && ! cows[6 - cowH - 1].dead && cows[6 - cowH - 1].present && alarmState == 0 && lifeState == 0) {
		    graphics.setColor(16711680);
		} else {
		    graphics.setColor(255);
		}
		int dx1;
		// Columns up to wobbleLimit animate with wobblePhase; the others use wobbleAltPhase.
		if (cowH <= wobbleLimit) {
			dx1 = wobblePhase;
	    } else {
		    dx1 = wobbleAltPhase;
	    }
		int dx2;
		if (wobbleLimit > 0) {
			dx2 = wobblePhase;
		} else {
		    dx2 = wobbleAltPhase;
		}
		// The pipe segment at the fixed spot (92,79) is drawn for each machine, using a frame
		// offset of 18 + 6 * phase.
		graphics.setClip(92, 79, 6, 30);
		int offX = 18 + 6 * dx2;
		graphics.drawImage(Sprites.pipeSprites, 92 - offX, 61, 20);
		
		int pipeX = x - 24;
		int pipeY = y - 13;
		graphics.setClip(pipeX, pipeY, 6, 30);
		graphics.drawImage(Sprites.pipeSprites, pipeX - 6 * dx1, pipeY, 20);
		
		int hoseX = x - 18;
		int hoseY = y + 11;
		graphics.setClip(hoseX, hoseY, 31, 6);
		// The hose frame follows this cow's machineFrame, 0 to 2, in 6 px rows.
		int offY = 6 * cows[6 - cowH - 1].machineFrame;
		graphics.drawImage(Sprites.pipeSprites, hoseX - 18, hoseY - offY, 20);
		
		graphics.setClip(x, y, 10, 17);
		offX = spriteOffsets[4][0];
		offY = spriteOffsets[4][1];
		graphics.drawImage(Sprites.cowSprites, x - offX, y - offY, 20);
		graphics.fillRect(x + 3, y + 3, 4, 5);
	}

	/**
	 * A fixed-frame machine for the bonus summary. It leaves the clip at 128x128.
	 */
	final static void drawMachineIcon(int x, int y) {
		graphics.setColor(255);
		int hoseX = x - 18;
		int hoseY = y + 11;
		graphics.setClip(hoseX, hoseY, 31, 6);
		graphics.drawImage(Sprites.pipeSprites, hoseX - 18, hoseY - 6, 20);
		graphics.setClip(x, y, 10, 17);
		int offX = spriteOffsets[4][0];
		int offY = spriteOffsets[4][1];
		graphics.drawImage(Sprites.cowSprites, x - offX, y - offY, 20);
		graphics.fillRect(x + 3, y + 3, 4, 5);
		graphics.setClip(0, 0, 128, 128);
	}

	/**
	 * Moves left by scrollOffset during the alarm. The exhaust frame is a 14 px strip chosen by
	 * flashFrame.
	 */
	static final void drawTanker(int x, int y) {
		if (alarmState > 0) {
			x -= scrollOffset;
		}
		if (flashFrame != -1) {
			graphics.setClip(x + 84, y + 22, 14, 38);
			graphics.drawImage(Sprites.exhaustSprites, (x + 84) - flashFrame * 14, (y + 22), 20);
		}
		graphics.setClip(x, y, 92, 38);
		int offX = spriteOffsets[2][0];
		int offY = spriteOffsets[2][1];
		graphics.drawImage(Sprites.vehicleSprites, x - offX, y - offY, 20);
	}

	static final void drawSilo(int x, int y) {
	    graphics.setClip(x, y, 36, 52);
		int offX = spriteOffsets[1][0];
		int offY = spriteOffsets[1][1];
		graphics.drawImage(Sprites.vehicleSprites, x - offX, y - offY, 20);
	}

	/**
	 * Drawing also advances the drip animation, so the frame only changes while a menu is being
	 * painted.
	 */
	static final void drawDrip(int x, int y) {
		graphics.setClip(x, y, 13, 11);
		int offX = waterFrame * 13;
		graphics.drawImage(Sprites.dripSprites, x - offX, y, 20);
		updateDrip();
	}
	
	/**
	 * While errorFlash runs, the bucket is shown full and red whatever it holds. Otherwise level
	 * bars are stacked from the bottom, orange for food and white for milk.
	 */
	static final void drawBucket(short x, short y) {
		graphics.drawImage(Sprites.bucketImage, x, y, 20);
		if (bucketLevel !=0 || errorFlash != 0) {
		    byte level;
		    if (errorFlash > 0) {
				graphics.setColor(16711680);
				level = 4;
		    } else if (bucketType == 1) {
			   graphics.setColor(16750848);
			   level = bucketLevel;
		    } else {
			   graphics.setColor(16777215);
			   level = bucketLevel;
		    }
		    if (level >= 1) {
				graphics.fillRect(x+5, y + 26, 20, 3);
			}
			if (level >= 2) {
				graphics.fillRect(x+4, y + 23, 22, 3);
			}
			if (level >= 3) {
				graphics.fillRect(x+3, y + 20, 24, 3);
			}
			if (level == 4) {
				graphics.fillRect(x+3, y + 17, 24, 3);
			}
			graphics.setColor(0);
		}
	}

	/**
	 * Follows the tanker left by scrollOffset during the alarm.
	 */
	public final void drawMilkPoints() {
		int dx = 78;
		if (alarmState > 0) {
			dx = 78 - scrollOffset;
		}
		drawText( new StringBuffer().append("").append(milkPoints).toString(), dx, 75, (byte) 4, (byte) 24); 
	}

	public final void drawTotalScore() {
		drawText(new StringBuffer().append("").append(score).toString(), 58, 202, (byte) 4, (byte) 24);
    }

	/**
	 * Draws one small cow icon per spare cow from a fixed sheet offset.
	 */
	public final void drawSpareCows(byte direction) {
	    int dx = 0;
		int dy = 0;
		for (int i = 0; i < spareCows; i++) {
			if (direction == horizontalMode) {
				dx = 18;
			} else if (direction == verticalMode) {
				dy = 18;
			}
			graphics.setClip(22 + dx * i, 252 + dy * i, 17, 17);
			graphics.drawImage(Sprites.cowSprites, (22 + dx * i) - 37, (252 + dy * i) - 106, 20);
		}
	}

	/**
	 * Actions only apply while the farmer is idle and the round is active. Input is cleared in
	 * every case, so presses during an action pose are dropped.
	 */
	final void processAction() {
		if (farmerAction == 0 && lifeState == 0 && alarmState == 0) {
			// walkMap bit 1: walkable; bit 2: enterable from a cell without a milking machine
			switch (keyBits) {
				case KEY_UP:
				    // Up and Down change cursorCol and need bit 1 on both the current and the
				    // target cell; Left and Right change cursorRow.
				    if (cursorCol != 0 && (walkMap[cursorRow][cursorCol - 1] & 1) > 0 && (walkMap[cursorRow][cursorCol] & 1) > 0) {
				        cursorCol--;
				    }
			        repaint();
			        serviceRepaints();
				    break;
				case KEY_LEFT :
				    if (cursorRow != 0 && (walkMap[cursorRow - 1][cursorCol] & 1) > 0) {
				        cursorRow--;
				    }
			        repaint();
			        serviceRepaints();
				    break;
				case KEY_RIGHT :
					// Right enters a walkable cell, or a bit-2 cell when the current cell has no
					// machine.
					if (cursorRow != 5 && ((walkMap[cursorRow + 1][cursorCol] & 1) > 0 || (walkMap[cursorRow + 1][cursorCol] & 2) > 0 && (cellState[cursorRow][cursorCol] & 0x20) == 0)) {
					    cursorRow++;
				    }
			        repaint();
			        serviceRepaints();
				    break;
				case KEY_DOWN :
					if (cursorCol != 5 && (walkMap[cursorRow][cursorCol + 1] & 1) > 0 && (walkMap[cursorRow][cursorCol] & 1) > 0) {
					    cursorCol++;
					}
			        repaint();
			        serviceRepaints();
				    break;
				case GAME_A:
					switch (cellState[cursorRow][cursorCol]) {
						// Milking needs an empty or milk bucket, a living cow and a level below 4.
						// It resets hunger, marks the cow so its next digestion gives no weight
						// gain, and removes one weight. For example, a weight-1 cow reaches 0 and
						// dies.
						case 2:
							if (bucketType ==0 || bucketType == 2) {
								if (!cows[6 - cursorCol - 1].dead) {
									bucketType = 2;
									if (bucketLevel < 4) {
										bucketLevel += 1;
										cows[6 - cursorCol - 1].hungerTicks =0 ;
										cows[6 - cursorCol - 1].justMilked = 1;
									    setMoveState((byte) 5, (byte) 1);
										if (soundOn == 1) {
										    playSound((byte) 2);
										}
										cows[6 - cursorCol - 1].weight -= 1;
										if (cows[6 - cursorCol - 1].weight == 0) { 
											handleCowDeath((byte) 0, cows[6 - cursorCol - 1], cursorCol); 
										}
									} else {
										errorFlash = 2;
									}
								} else {
								    errorFlash = 2;
								}
							} else {
							    errorFlash = 2;
							}
							break;
						// Feeding moves one food unit from the bucket into the manger, up to 4
						// units; an emptied bucket becomes type 0.
						case 4:
							if (bucketType == 1 ) {
								if (cows[6 - cursorCol - 1].food < 4) {
									cows[6 - cursorCol - 1].food += 1;
									bucketLevel -= 1;
									if (bucketLevel == 0) { 
									    bucketType = 0; 
									}
									setMoveState((byte) 4, (byte) 1);
									if (soundOn == 1) {
									   playSound((byte) 3); 
									}
								} else {
								    errorFlash = 2;
								}
							} else {
								errorFlash = 2;
							}
							break;
						// Takes one food unit, up to a full bucket of 4. A milk bucket cannot take
						// food.
						case 8:
							if (bucketType == 0 || bucketType == 1) {
								bucketType = 1;
								if (bucketLevel < 4) {
									bucketLevel += 1;
									setMoveState((byte) 3, (byte) 1);
									if (soundOn == 1) {
									   playSound((byte) 2); 
									}
								} else {
									errorFlash = 2;
								}
							} else {
								errorFlash = 2;
							}
							break;
						// Each delivered milk unit earns 10 round points.
						case 16:
							if (bucketType == 2) {
								bucketLevel -= 1;
								if (bucketLevel == 0) {
								    bucketType = 0; 
								}
								milkedCount++;
								milkPoints += 10;
								setMoveState((byte) 1, (byte) 1);
								if (soundOn == 1) {
								    playSound((byte) 3);
								}
							} else {
								errorFlash = 2;
							}
							break;
				        case 32:
							// Toggles the machine in this column; switching it on restarts its
							// 4-tick milking count.
							if (cows[6 - cursorCol - 1].machineOn == 0) {
		                        cows[6 - cursorCol - 1].machineOn = 1;
								cows[6 - cursorCol - 1].machineTicks = 0;
								setMoveState((byte) 2, (byte) 1);
								if(soundOn == 1) {
								   playSound((byte) 2);
								}
							} else {
								cows[6 - cursorCol - 1].machineOn = 0;
								setMoveState((byte) 2, (byte) 1);
								if (soundOn == 1) {
								    playSound((byte) 3); 
							    }
						    }

							break;
					}
					break;
				// Star, pound, the soft keys and the extra codes all open the pause menu.
				case GAME_C:
				case GAME_D:
				case 4096:
				case 8192:
				case 16384:
				case 32768:
				case 262144:
				case 524288:
					gameState = SCR_PAUSE_MENU;
					break;
			}
			// The error sound plays whenever errorFlash is still above zero after the key was
			// handled.
			if (errorFlash > 0) {
				if (soundOn == 1) {
				    playSound((byte) 6);
				}
			}
		}
		clearKeyInput();
	}

	/**
	 * A running machine milks every 4 ticks, adding 10 points and removing one weight, while food
	 * still digests. Without a machine, an unfed cow loses one weight every 16 ticks and dies at
	 * 0. A fed cow gains one weight every 16 ticks and dies at 6. Each fourth digestion uses up
	 * one food unit. For example, a fed weight-3 cow that is never milked reaches 6 after 48
	 * ticks, about 12 seconds.
	 */
	final void updateCows() {
		for (int i = 0; i < 5; i++) {
			Cow cow = cows[i];
			int deathWeight = 3;
			if (!cow.dead && cow.present) {
				if (cow.hasMachine && cow.machineOn == 1) {
					if ((++cow.machineTicks) == 4) {
						cow.machineTicks = 0;
						cow.justMilked = 1;
						milkedCount++;
						milkPoints += 10;
						cow.hungerTicks = 0;
						cow.weight -= 1;
						if (cow.weight == 0) { 
						    handleCowDeath((byte) 0, cow, 6 - i - 1); 
						}
					}
					if (cow.food != 0) {
						if ((++cow.digestTicks) == 16) {
							cow.digestTicks = 0;
							if ((++cow.digestSteps) == 4) {
								cow.digestSteps = 0;
								cow.food -= 1;
							}
						}
					}
				} else {
					if (cow.food == 0) {
						cow.digestTicks = 0;
						cow.digestSteps = 0;
						if ((++cow.hungerTicks) == 16) {
							cow.hungerTicks = 0;
							cow.weight -= 1;
							if (cow.weight == 0) { deathWeight = 0; }
						}
					} else {
					    cow.chewPhase += 1;
						cow.chewPhase %= 2;
						if ((++cow.digestTicks) == 16) {
							cow.digestTicks = 0;
							// A milking since the last digestion cancels this gain but still
							// consumes the digest step.
							if (cow.justMilked == 1) {
								cow.justMilked = 0;
							} else {
								cow.weight += 1;
								if (cow.weight == 6) {
								    deathWeight = 6;
								} else {
								    deathWeight = 3;
								}
								if ((++cow.digestSteps) == 4) {
									cow.digestSteps = 0;
									cow.food -= 1;
								}
							}
						}
					}
					if (deathWeight == 0 || deathWeight == 6) {
						handleCowDeath((byte) deathWeight, cow, 6 - i - 1);
					}
				}
			}
		}	
		// alarmCounter is raised by updateAlarm after this method, so the alarm starts on the tick
		// after the counter reaches 240, about a minute into the round.
		if (alarmCounter == 240) {
			alarmState = 1;
			alarmTimer = 16;
			if (soundOn == 1) {
			   playSound((byte) 5);
			}
		}
	}

	/**
	 * setMoveState uses a timer of 1, so an action pose lasts until the second tick after it.
	 */
	static final void updateMoveTimer() {
		if (moveTimer != 0) {
			moveTimer -= 1;
		} else {
			farmerAction = 0;
		}
	}

	/**
	 * A fat death set to weight 6 plays frames 7 and 8 on the next ticks, then ends at weight 0.
	 */
	static final void updateFatDeaths() {
		for (int i = 4; i >= 0; i--) {
			byte cowType;
			if ((cowType = cows[i].weight) == 6) {
				cows[i].weight++;
			} else if (cowType == 7) {
				cows[i].weight++;
			} else if (cowType == 8) {
				cows[i].weight = 0;
			}
		}
	}

	/**
	 * Running timers count down first, blink before icon before symbol. Otherwise r = |nextInt| %
	 * 100 + 1 falls in 1 to 100: 1 to 9 starts a blink, 10 to 12 a symbol, and 13 an icon.
	 */
	static final void rollCowEvents() {
		for (int i = 4; i >= 0; i--) {
			if (cows[i].present && !cows[i].dead) {
				if (cows[i].blink > 0) {
					cows[i].blink -= 1;
				} else if (cows[i].iconTimer > 0) {
					cows[i].iconTimer -= 1;
				} else if (cows[i].symbolTimer > 0) {
					cows[i].symbolTimer -= 1;
				} else {
					int r;
					if ((r = random.nextInt()) < 0) {
					    r = -r; 
					}
					if ((r = (r % 100) + 1) < 10) {
						cows[i].blink = 1;
					} else if (r < 13) {
						cows[i].symbolTimer = 8;
					} else if (r < 14) {
						cows[i].iconTimer = 8;
					}
				}
			}
		}
	}
	
	/**
	 * Both timers also count down here, so a running timer drops by two on a tick where
	 * rollCowEvents also counted it. bob flips whenever digestTicks is a multiple of 4, which is
	 * every tick for an unfed cow.
	 */
	static final void updateCowAnimation() {
		for (int i = 4; i >= 0; i--) {
			if (cows[i].present) {
				if (cows[i].symbolTimer > 0) {
					cows[i].symbolTimer -= 1;
				}
				if (cows[i].iconTimer > 0) {
					cows[i].iconTimer -= 1;
				}
				if (cows[i].digestTicks % 4 == 0) {
					if (cows[i].bob == 0) {
						cows[i].bob = 1;
					} else {
					    cows[i].bob = 0;
					}
				}
			}
		}
	}
	
	static final void setMoveState(byte action, byte timer) {
		farmerAction = action;
		moveTimer = timer;
	}

	static final void updateDrip() {
		long now = System.currentTimeMillis();
		if (150L <= now - lastAnimTime) {
			lastAnimTime = now;
			if (--waterFrame < 0) { 
			    waterFrame = 2; 
			}
		}
	}

	static final void updateScroll() {
		long now = System.currentTimeMillis();
		if (50L <= now - lastScrollTime) {
			lastScrollTime = now;
			scrollOffset++;
		}
	}

	/**
	 * The exhaust starts at tick 220 and then cycles through frames 0 to 2.
	 */
	static final void updateAlarm() {
		if (++alarmCounter == 220) {
			flashFrame = 0;
		} else if (alarmCounter > 220) {
			flashFrame = (flashFrame + 1) % 3;
		}
	}

	/**
	 * wobblePhase cycles 0, 1, 2. Each running machine advances its own hose frame and can raise
	 * wobbleLimit to 5 - i when wobbleLimit is below i.
	 */
	static final void updateWobble() {
		if (wobblePhase++ == 2) { 
			wobblePhase = 0; 
		}
		for (int i = 4; i >= 0; i--) {
			if (cows[i].hasMachine) {
				if (cows[i].machineOn == 1 && !cows[i].dead && cows[i].present && alarmState == 0 && lifeState == 0) {
					if (cows[i].machineFrame++ == 2) { 
						cows[i].machineFrame = 0; 
					}
					if (wobbleLimit < i) { 
					    wobbleLimit = 5 - i; 
					}
				}
			}
		}
	}

	static final void decayError() {
		if (errorFlash > 0) {
		    errorFlash -= 1;
		}
	}

	/**
	 * Direction 2 is up and 3 is down. Both wrap between the first visible item and item 6.
	 */
	static final void moveMainSelection(int direction) {
		int start = 0;
		if (savedCows == 0) {
			start = 1;
		}
		if (direction == 2) {
			if (mainMenuSel > start) {
				mainMenuSel -= 1;
			} else {
				mainMenuSel = 6;
			}
		} else if (direction == 3) {
			if (mainMenuSel < 6) {
				mainMenuSel++;
			} else {
				mainMenuSel = start;
			}
		}
	}

	/**
	 * Wraps between items 0 and 4.
	 */
	static final void movePauseSelection(int direction) {
		if (direction == 2) {
			if (pauseMenuSel > 0) {
				pauseMenuSel -= 1;
			} else {
				pauseMenuSel = 4;
			}
		} else if (direction == 3) {
			if (pauseMenuSel < 4) {
				pauseMenuSel++;
			} else {
			    pauseMenuSel = 0;
			}
		}
	}

	/**
	 * Walks from the lowest stored score upward and stops at the first score finalScore doesn't
	 * beat. An unparsable entry counts as 10000, which ends the walk.
	 */
	final void computeHighScoreRank() {
		rankIndex = -1;
		newHighScore = false;
		for (int i = 4; i >= 0; i--) {
			int value;
			try {
			    value = Integer.parseInt(topScores[i][0]);
		    } catch (Exception ex) {
			    value = 10000;
		    }
			if (finalScore > value) {
				rankIndex++;
			} else {
			    break;
			}
		}
		if (rankIndex >= 0) {
		    newHighScore = true;
		}
	}

	/**
	 * Moves one point per call, from basePoints first, then cowBonus, then machineBonus; when all
	 * are zero it moves bonusStep to 3.
	 */
	static final void countdownBonus() {
		if (basePoints != 0) {
			basePoints--;
			finalScore++;
	    } else if (cowBonus != 0) {
			cowBonus--;
			finalScore++;
	    } else if (machineBonus != 0) {
			machineBonus--;
			finalScore++;
	    } else {
	        bonusStep++;
	    }
	}

	/**
	 * Direction 1 moves left and 0 moves right, limited to 0 and 3.
	 */
	static final void moveNameCursor(int direction) {
		if (direction == 1) {
			if (letterIndex > 0) {
			    letterIndex--;
			}
		} else if (direction == 0) {
			if (letterIndex < 3) {
			    letterIndex++;
		    }
		}
	}

	/**
	 * Direction 2 is up and 3 is down; both wrap through the 40 alphabet entries.
	 */
	static final void changeNameLetter(int direction) {
		if (direction == 2) {
			if (nameLetters[letterIndex] < 39) { 
			    nameLetters[letterIndex]++; 
			} else { 
			    nameLetters[letterIndex] = 0; 
			}
		} else if (direction == 3) {
			if (nameLetters[letterIndex] > 0) {
			    nameLetters[letterIndex]--;
		    } else {
			    nameLetters[letterIndex] = 39;
		    }
		}
	}

	static final void startNameEntry() {
		letterIndex = 0;
		nameLetters[0] = 0;
		nameLetters[1] = 0;
		nameLetters[2] = 0;
		nameLetters[3] = -1;
		cursorVisible = true;
		lastBlinkTime = System.currentTimeMillis();
	}

	static final void updateBlink() {
		if (cursorVisible && System.currentTimeMillis() - lastBlinkTime > 500L) {
			cursorVisible = false;
			lastBlinkTime = System.currentTimeMillis();
	    } else if (!cursorVisible && System.currentTimeMillis() - lastBlinkTime > 250L) {
			cursorVisible = true;
			lastBlinkTime = System.currentTimeMillis();
		}
	}

	/**
	 * Each living cow is rebuilt with the same arguments setUpStalls uses; dead cows stay as they
	 * are. A cow or a machine can only be bought while fewer than five exist.
	 */
	static final void resetCows() {
		int cowCount = 0;
		int machineCount = 0;
		for (int i = 4; i >= 0; i--) {
			if (cows[i].present && !cows[i].dead) {
				cowCount++;
				cows[i] = new Cow(true, cows[i].hasMachine, (byte) 3, (byte) 1);
			}
			if (cows[i].hasMachine) {
			    machineCount++;
			}
		}
		optionAvailable[0] = true;
		if (cowCount == 5) {
		    optionAvailable[1] = false;
		} else { optionAvailable[1] = true; }
		if (machineCount == 5) {
			optionAvailable[2] = false;
		} else { optionAvailable[2] = true; 
		}
	}

	/**
	 * Starts at option 1 and rotates to the first available, affordable option. Exit skips the
	 * price test, so the loop ends at 0 at the latest. For example, score 150 picks 1, and score
	 * 50 tries 1 and 2 and ends at 0.
	 */
	static final void pickBuyOption() {
		resetCows();
		buyChoice = 1;
		while (!optionAvailable[buyChoice] || (score < optionCosts[buyChoice] && buyChoice != 0)) {
			buyChoice = (buyChoice + 1) % 3;
		}
	}

	/**
	 * Direction 0 (right) and 1 (left) move from Exit to the next valid buy option, or from a buy
	 * option back to Exit. Directions 2 and 3 switch only between options 1 and 2; when the other
	 * option is invalid they settle back on the current one.
	 */
	static final void moveBuySelection(int direction) {
		if (direction == 0) {
			if (buyChoice == 0) {
				do {
					buyChoice = (buyChoice + 1) % 3;
					if (optionAvailable[buyChoice]) {
						if (score >= optionCosts[buyChoice]) { 
						    break; 
					    } else {
							if (buyChoice == 0) { break; }
						}
					}
				} while (true);
			} else {
			    buyChoice = 0;
			}
		} else if (direction == 1) {
			if (buyChoice == 0) {
				do {
					if (buyChoice == 0) {
					    buyChoice = 2; 
				    } else {
					    buyChoice -= 1;
				    }
					if (optionAvailable[buyChoice]) {
						if (score >= optionCosts[buyChoice]) { 
						    break; 
					    } else {
						    if (buyChoice == 0) { 
							    break;
						    }
					    }
					}			
				} while (true);
			} else {
			    buyChoice = 0;
		    }
		} else if (direction == 2) {
			if (buyChoice != 0) {
				do {
					if (buyChoice == 0) {
					    buyChoice = 2;
					} else {
					    buyChoice -= 1;
				    }
					if (buyChoice == 0) {
					    buyChoice = 2;
				    }
					if (optionAvailable[buyChoice]) {
						if (score >= optionCosts[buyChoice]) {
							break;
						} else {
							if (buyChoice == 0) {
							    break; 
						    }
						}
					}		
				} while (true);
			}
		} else if (direction == 3) {
			if (buyChoice != 0) {
				do {
					buyChoice = (buyChoice + 1) % 3;
					if (buyChoice == 0) { buyChoice++; }
					if (optionAvailable[buyChoice]) {
						if (score >= optionCosts[buyChoice]) {
						    break;
						} else {
							if (buyChoice == 0) {
							    break;
						    }
					    }
				    }
				} while (true);
			}
		}
	}
	
    public final void transferPending() {
		if (pendingScore != 0) {
			pendingScore--;
			score++;
		}
	}

	/**
	 * Counts the living cows and machines, adds the purchase, optionally saves the totals, then
	 * rebuilds every slot. Cows and machines are packed separately from column 1 (cows[4]) upward,
	 * so dead cows disappear. For example, 2 living cows plus one bought fill columns 1 to 3 and
	 * leave cows[1] and cows[0] absent.
	 */
	static final void setUpStalls(int addedCows, int addedMachines, boolean save) {
		int cowTotal = addedCows;
		int machineTotal = addedMachines;
		for (int i = 4; i >= 0; i--) {
			if (cows[i] != null) {
				if (cows[i].present && !cows[i].dead) {
				    cowTotal++;
				}
				if (cows[i].hasMachine) {
				    machineTotal++;
				}
			}
		}
		if (save) {
			saveConfig(new StringBuffer().append("").append(cowTotal).toString(), new StringBuffer().append("").append(machineTotal).toString(), new StringBuffer().append("").append(soundOn).toString());
			savedCows = cowTotal;
			savedMachines = machineTotal;
		}
		for (int i = 4; i >= 0; i--) {
			boolean hasCow = false;
			boolean hasMachine = false;
			if (cowTotal > 0) {
				hasCow = true;
				cellState[2][5 - i] = 2;
				cowTotal--;
		    } else {
				cellState[2][5 - i] = 0;
			}
			if (machineTotal > 0) {
				hasMachine = true;
				cellState[1][5 - i] = 32;
				machineTotal--;
		    } else {
				cellState[1][5 - i] = 0;
			}
			cows[i] = new Cow(hasCow, hasMachine, (byte) 3, (byte) 1);
		}
	}

	/**
	 * A death uses up a spare cow, or with none left sets lifeState 1. Living cows are counted
	 * before this cow is marked dead, so a count of 1 means it was the last one and sets lifeState
	 * 2.
	 */
	final void handleCowDeath(byte deathWeight, Cow cow, int cowIndex) {
	    cow.weight = deathWeight;
		cow.hungerTicks = 0;
		if (spareCows != 0) {
			spareCows -= 1;
	    } else {
			lifeState = 1;
			deathTimer = 8;
			if (soundOn == 1) { 
				playSound((byte) 4);
			}
		}
		int activeCowCount = 0;
		for (int i = 4; i >= 0; i--) {
			if (cows[i].present && !cows[i].dead) {
				activeCowCount++;
			}
		}
        cow.dead = true;
		if (activeCowCount == 1) {
			lifeState = 2;
			deathTimer = 8; 
			if (soundOn == 1) {
				playSound((byte) 4);
			}
		}
	}

	/**
	 * Presses less than 50 ms apart, or while earlier input is still waiting, clear the input
	 * instead of being stored. Each accepted code sets one flag; on the farm screen the action is
	 * applied immediately.
	 */
	protected final void keyPressed(int keyCode) { 
		if (System.currentTimeMillis() - lastKeyTime >= 50L && ! keyReady) {
			lastKeyTime = System.currentTimeMillis();
		} else {
			clearKeyInput();
			lastKeyTime = System.currentTimeMillis();
			return;
		}
		keyBits = 0;
		switch (keyCode) {
			case KEY_STAR:
			    keyBits |= GAME_C;
			    break;
			case KEY_POUND:
			    keyBits |= GAME_D;
			    break;
			case -5:
			    keyBits |= GAME_A;
			    break;
			case -6:
			    keyBits |= 32768;
			    break;
			case -7:
			    keyBits |= 16384;
			    break;
			case -10:
			    keyBits |= 262144;
			    break;
			case -2:
			    keyBits |= KEY_DOWN;
			    break;
			case -3:
			    keyBits |= KEY_LEFT;
			    break;
			case -11:
			    keyBits |= 524288;
			    break;
			case -4:
			    keyBits |= KEY_RIGHT;
			    break;
			case -1:
			    keyBits |= KEY_UP;
			    break;
			case KEY_NUM5:
			    keyBits |= GAME_A;
			    break;
			case KEY_NUM4:
			    keyBits |= KEY_LEFT;
			    break;
			case KEY_NUM6:
			    keyBits |= KEY_RIGHT;
			    break;
			case KEY_NUM2:
			    keyBits |= KEY_UP;
			    break;
			case KEY_NUM8:
			    keyBits |= KEY_DOWN;
			    break;
			case KEY_NUM9:
			    keyBits |= GAME_B;
			    break;
			case KEY_NUM0:
			    keyBits |= 1;
			    break;
			case KEY_NUM1:
			    keyBits |= 2;
			    break;
			case KEY_NUM3:
			    keyBits |= 8;
			    break;
			case KEY_NUM7:
			    keyBits |= 64;
			    break;
		}
		keyReady = true;
		if (gameState == SCR_FARM) {
			processAction();
		}
	}

	/**
	 * Runs once from the constructor. A mainMenuSel and pauseMenuSel of -1 make the menus select
	 * their first item when drawn.
	 */
	final void initGame() {
		sprites = new Sprites();
		gameState = SCR_FIRST_LOGO;
		previousState = SCR_MAIN_MENU;
		keyBits = 0;
		lastFrameTime = 0L;
		lastAnimTime = 0L;
		lastScrollTime = 0L;
		lastKeyTime = 0L;
		frameCount = 0L;
		mainMenuSel = -1;
		pauseMenuSel = -1;
		waterFrame = 0;
		newHighScore = false;
		rankIndex = -1;
		loadMusic();
	}

	/**
	 * Resets the round fields. Mode 0 starts a new farm with one cow, two spares and score 0. Mode
	 * 1 rebuilds from the saved counts. Other modes, such as 2 after buying, keep the cows, score
	 * and spare cows.
	 */
	static final void startLevel(byte mode) {
		mainMenuSel = -1;
		pauseMenuSel = -1;
		lifeState = 0;
		deathTimer = 0;
		alarmState = 0;
		alarmTimer = 0;
		cursorRow = 1;
		cursorCol = 0;
		farmerAction = 0;
		bucketLevel = 0;
		errorFlash = 0;
		bucketType = 0;
		wobblePhase = 0;
		wobbleAltPhase = 0;
		alarmCounter = 0;
		flashFrame = -1;
        milkPoints = 0;
		milkedCount = 0;
		scrollOffset = 0;
		switch (mode) {
			case 0:
			    spareCows = 2;
			    score = 0;
			    optionAvailable[0] = true; 
			    optionAvailable[1] = true; 
			    optionAvailable[2] = true;
			    resetCellState();
			    clearCows();
			    setUpStalls(1, 0, false);
			    break;
			
            case 1:
	            spareCows = 2;
			    score = 0;
			    loadRecords(true, false);
			    optionAvailable[0] = true;
			    if (savedCows < 5) {
				   optionAvailable[1] = true;
			    } else { optionAvailable[1] = false; }
			    if (savedMachines < 5) {
				    optionAvailable[2] = true;
			    } else { optionAvailable[2] = false; }
			    resetCellState();
			    clearCows();
			    setUpStalls(savedCows, savedMachines, false); 
			    break;
		}
	}

	/**
	 * setUpStalls counts only non-null slots, so clearing them first means only the counts passed
	 * to it are placed.
	 */
	static final void clearCows() {
		for (int i = 4; i >= 0; i--) {
			cows[i] = null;
		}
	}
	
	static final void resetCellState() {
		for (int rowIdx = 0; rowIdx < 6; rowIdx++) {
			for (int colIdx = 0; colIdx < 6; colIdx++) {
				cellState[rowIdx][colIdx] = initialCellState[rowIdx][colIdx];
			}
		}
	}
	
	/**
	 * All sounds are MIDI resources. The first exception ends loading, and any player not yet
	 * created stays null.
	 */
	final void loadMusic() {
		try {
			String s =  "audio/midi";
			InputStream is = this.getClass().getResourceAsStream( "/part.mid" );
			gameOverMusic = Manager.createPlayer(is, s);
			is = this.getClass().getResourceAsStream( "/fas.mid" );
			roundEndMusic = Manager.createPlayer(is, s);
			is = this.getClass().getResourceAsStream( "/acp.mid" );
			milkSound = Manager.createPlayer(is, s);
			is = this.getClass().getResourceAsStream( "/acm.mid" );
			feedSound = Manager.createPlayer(is, s);
			is = this.getClass().getResourceAsStream( "/rec.mid" );
			recordSound = Manager.createPlayer(is, s);
			is = this.getClass().getResourceAsStream( "/k.mid" );
			clickSound = Manager.createPlayer(is, s);
			is = this.getClass().getResourceAsStream( "/error.mid" );
			errorSound = Manager.createPlayer(is, s);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Stops every player first, so at most one sound plays. Exceptions from a failed start are
	 * ignored.
	 */
	final void playSound(byte id) {
		stopAllMusic();
		try {
			switch (id) {
			case 0:
				recordSound.start();
				break;
			case 1:
				clickSound.start();
				break;
			case 2:
				milkSound.start();
				break;
			case 3:
				feedSound.start();
				break;
			case 4:
			    gameOverMusic.start();
				break;
			case 5:
				roundEndMusic.start();
				break;
			case 6:
			    errorSound.start();
				break;
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Stopping and deallocating each player frees its resources; an exception from any player
	 * skips the ones after it.
	 */
	static final void stopAllMusic() {
		try {
			gameOverMusic.stop();
            gameOverMusic.deallocate();
            roundEndMusic.stop();
            roundEndMusic.deallocate();
            milkSound.stop();
			milkSound.deallocate();
			feedSound.stop();
            feedSound.deallocate();
            recordSound.stop();
			recordSound.deallocate();
            clickSound.stop();
            clickSound.deallocate();
            errorSound.stop();
            errorSound.deallocate();
		} catch (Exception ex) {
		}
	}
}
