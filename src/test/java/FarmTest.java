/*
 * Plays whole rounds through Play's key presses and checks how milk points become cash at round
 * end, what the buy screen offers, how a loaded farm and its machines behave, and that the farm
 * and the sound setting outlast a simulated restart. The helpers set MilkGame's static fields
 * inside one event-thread task, so no frame runs halfway through a change. readRecordsAsAtStart
 * clears the saved values first, so whatever the tests then see was set by loadRecords.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FarmTest {

	@Test
	public void configRecordReadsBackEachValueAsGiven() throws Exception {
		// Every value goes in as a string and must come back as the same string, zero included.
		byte[] data = ConfigCodec.encode("3", "12", "0");
		assertEquals("3", ConfigCodec.readCows(data));
		assertEquals("12", ConfigCodec.readMachines(data));
		assertEquals("0", ConfigCodec.readSound(data));
	}

	// ends the round soon, the tanker's alarm two frames away
	static void endRoundWith(final int milkPoints, final int score) throws Exception {
		Play.onEventThread(() -> {
			MilkGame.milkPoints = milkPoints;
			MilkGame.score = score;
			MilkGame.alarmCounter = 238;
		});
	}

	// as the game starts: the saved farm and sound read from the record store
	static void readRecordsAsAtStart() throws Exception {
		Play.onEventThread(() -> {
			MilkGame.savedCows = 0;
			MilkGame.savedMachines = 0;
			MilkGame.soundOn = -1;
			MilkGame.loadRecords(true, true);
		});
	}

	@Test
	public void roundEndCountsThePointsIntoCashAndABoughtCowJoinsTheNextRound() throws Exception {
		Play.newGame();
		endRoundWith(150, 0);
		Play.waitFor(MilkGame.SCR_SAVE_POINTS_TO_CASH);
		// alarmState is 1 while the points are counted into cash and 0 again once the farm
		// resumes.
		assertEquals(1, MilkGame.alarmState);
		Play.waitFor(MilkGame.SCR_BUY);
		// Worked: 150 milk points on a score of 0 give 150 cash, and FIRE on the offered cow
		// leaves 50, so a cow costs 100.
		assertEquals(150, MilkGame.score);
		assertEquals(1, MilkGame.buyChoice);
		Play.press(Play.FIRE);
		assertEquals(MilkGame.SCR_FARM, MilkGame.gameState);
		assertEquals(50, MilkGame.score);
		assertEquals(0, MilkGame.alarmState);
		// The bought cow takes cows[3], next to the first cow in cows[4], and cows[2] stays empty.
		assertTrue(MilkGame.cows[4].present);
		assertTrue(MilkGame.cows[3].present);
		assertFalse(MilkGame.cows[2].present);
		readRecordsAsAtStart();
		assertEquals(2, MilkGame.savedCows);
	}

	@Test
	public void cashOver9999WinsTheGame() throws Exception {
		Play.newGame();
		endRoundWith(10, 9990);
		Play.waitFor(MilkGame.SCR_GAME_WON);
		// 9990 + 10 = 10000, which passes 9999 and wins the game.
		assertEquals(10000, MilkGame.score);
	}

	@Test
	public void loadGameAfterARestartStartsARoundWithTheSavedFarm() throws Exception {
		Play.mainMenu();
		Play.onEventThread(() -> MilkGame.saveConfig("3", "1", "1"));
		readRecordsAsAtStart();
		Play.mainMenu();
		Thread.sleep(100);
		// With a saved farm the main menu opens on item 0, which loads that farm.
		assertEquals(0, MilkGame.mainMenuSel);
		Play.press(Play.FIRE);
		assertEquals(MilkGame.SCR_FARM, MilkGame.gameState);
		int cows = 0;
		for (int i = 0; i < 5; i++) {
			cows += MilkGame.cows[i].present ? 1 : 0;
		}
		assertEquals(3, cows);
		assertTrue(MilkGame.cows[4].hasMachine);
		assertFalse(MilkGame.cows[3].hasMachine);
		assertEquals(32, MilkGame.cellState[1][1]);
	}

	@Test
	public void aMachineTurnedOnMilksItsCowByItself() throws Exception {
		Play.mainMenu();
		Play.onEventThread(() -> MilkGame.saveConfig("1", "1", "0"));
		readRecordsAsAtStart();
		Play.mainMenu();
		Play.choose(0);
		Play.press(Play.DOWN);
		// a cow with a machine is not milked by hand: the farmer can't step into its stall
		Play.press(Play.RIGHT);
		// RIGHT is refused, so the cursor stays on row 1, the row that DOWN moved it to.
		assertEquals(1, MilkGame.cursorRow);
		Play.press(Play.FIRE);
		assertEquals(1, MilkGame.cows[4].machineOn);
		// Waits up to 100 × 20 ms for the machine's first milking to add points.
		for (int i = 0; i < 100 && MilkGame.milkPoints == 0; i++) {
			Thread.sleep(20);
		}
		Play.press(Play.FIRE);
		assertEquals(0, MilkGame.cows[4].machineOn);
		// A second FIRE switches the machine off, and one milking is worth 10 points.
		assertEquals(10, MilkGame.milkPoints);
	}

	@Test
	public void soundIsSwitchedInBothMenusAndKeptAfterARestart() throws Exception {
		Play.mainMenu();
		int sound = MilkGame.soundOn;
		// Main menu item 2 flips soundOn; in the pause menu the item below the first flips it
		// again on each FIRE.
		Play.choose(2);
		assertEquals(1 - sound, MilkGame.soundOn);
		Play.newGame();
		Play.press(Play.STAR);
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		assertEquals(sound, MilkGame.soundOn);
		Play.press(Play.FIRE);
		assertEquals(1 - sound, MilkGame.soundOn);
		readRecordsAsAtStart();
		assertEquals(1 - sound, MilkGame.soundOn);
	}

	// the choice that the buy screen opens on, with the cows and machines that the farm has
	static int offered(int cows, int machines, int score) {
		MilkGame.clearCows();
		MilkGame.setUpStalls(cows, machines, false);
		MilkGame.score = score;
		MilkGame.pickBuyOption();
		return MilkGame.buyChoice;
	}

	@Test
	public void theBuyScreenOffersOnlyWhatTheCashPaysAndTheFarmHasRoomFor() throws Exception {
		Play.mainMenu();
		final int[] choice = new int[8];
		Play.onEventThread(() -> {
			// Worked: 50 cash buys nothing, so 0; 150 buys a cow, 1, and moving with 3 stays on
			// the cow because the machine is beyond the cash, while 0 goes to Exit and 1 back to
			// the cow; with 400, moving with 3 reaches the machine, 2; with five cows only a
			// machine is left, and with five machines as well only Exit.
			choice[0] = offered(1, 0, 50);
			choice[1] = offered(1, 0, 150);
			MilkGame.moveBuySelection(3);
			choice[2] = MilkGame.buyChoice;
			MilkGame.moveBuySelection(0);
			choice[3] = MilkGame.buyChoice;
			MilkGame.moveBuySelection(1);
			choice[4] = MilkGame.buyChoice;
			offered(1, 0, 400);
			MilkGame.moveBuySelection(3);
			choice[5] = MilkGame.buyChoice;
			choice[6] = offered(5, 0, 400);
			choice[7] = offered(5, 5, 400);
		});
		// 0: Exit, 1: a cow, 2: a milking machine
		assertArrayEquals(new int[] {0, 1, 1, 0, 1, 2, 2, 0}, choice);
	}
}
