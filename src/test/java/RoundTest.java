/*
 * Checks the farmer's chores made by key and the cows' feeding, weight and death. The growth tests
 * call updateCows directly on the event thread, so the frame count is exact and no live frame runs
 * in between.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoundTest {

	@Test
	public void farmerMilksPoursFetchesFeedAndFeedsTheCow() throws Exception {
		Play.newGame();
		final Cow cow = MilkGame.cows[4];
		assertTrue(cow.present);
		Play.press(Play.DOWN);
		Play.press(Play.RIGHT);
		final int[] weight = new int[2];
		Thread.sleep(60);
		Play.onEventThread(() -> {
			weight[0] = cow.weight;
			// The key press and both weight reads share one event-thread task, so no frame changes
			// the weight between them; milking takes exactly 1 off.
			Play.game.keyPressed(Play.FIRE);
			weight[1] = cow.weight;
		});
		assertEquals(weight[0] - 1, weight[1]);
		assertEquals(2, MilkGame.bucketType);
		assertEquals(1, MilkGame.bucketLevel);
		Play.press(Play.LEFT);
		Play.press(Play.UP);
		Play.press(Play.FIRE);
		// Pouring one full bucket adds 10 points and empties it.
		assertEquals(10, MilkGame.milkPoints);
		assertEquals(0, MilkGame.bucketLevel);
		// pouring an empty bucket is a wrong action: the bucket flashes and nothing else happens
		Play.press(Play.FIRE);
		assertTrue(MilkGame.errorFlash > 0);
		assertEquals(10, MilkGame.milkPoints);
		Play.press(Play.RIGHT);
		Play.press(Play.RIGHT);
		Play.press(Play.RIGHT);
		Play.press(Play.FIRE);
		// The asserts show bucketType 1 as feed, 2 as milk and 0 as empty.
		assertEquals(1, MilkGame.bucketType);
		assertEquals(1, MilkGame.bucketLevel);
		Play.press(Play.DOWN);
		final int food = cow.food;
		Play.press(Play.FIRE);
		assertEquals(food + 1, cow.food);
		assertEquals(0, MilkGame.bucketType);
	}

	// a round with two cows, the first of them at the given weight and food, and the given spare cows
	static Cow twoCows(int weight, int food, int spareCows) {
		MilkGame.startLevel((byte) 0);
		MilkGame.setUpStalls(1, 0, false);
		MilkGame.spareCows = (byte) spareCows;
		Cow cow = MilkGame.cows[4];
		cow.weight = (byte) weight;
		cow.food = (byte) food;
		return cow;
	}

	static void ticks(int frames) {
		for (int i = 0; i < frames; i++) {
			Play.game.updateCows();
		}
	}

	@Test
	public void anUnfedCowGrowsThinAndStarves() throws Exception {
		Play.newGame();
		Play.onEventThread(() -> {
			Cow cow = twoCows(3, 0, 2);
			// Worked: with no food a cow loses 1 weight every 16 frames, going from 3 to 2 at
			// frame 16, and at frame 48, not 47, it reaches 0 and dies.
			ticks(16);
			assertEquals(2, cow.weight);
			ticks(31);
			assertFalse(cow.dead);
			ticks(1);
			assertTrue(cow.dead);
			assertEquals(0, cow.weight);
		});
	}

	@Test
	public void aFedCowLeftUnmilkedGrowsFatAndDies() throws Exception {
		Play.newGame();
		Play.onEventThread(() -> {
			Cow cow = twoCows(3, 4, 2);
			ticks(16);
			// Fed, it gains 1 every 16 frames instead, going from 3 to 6 by frame 48, where it
			// dies.
			assertEquals(4, cow.weight);
			ticks(31);
			assertFalse(cow.dead);
			ticks(1);
			assertTrue(cow.dead);
			assertEquals(6, cow.weight);
			// a milked cow does not gain at its next meal
			cow = twoCows(3, 4, 2);
			cow.justMilked = 1;
			ticks(16);
			assertEquals(3, cow.weight);
		});
	}

	@Test
	public void aDeathTakesASpareCowWithNoneLeftOrTheLastCowTheRoundIsOver() throws Exception {
		Play.newGame();
		final byte[] lifeState = new byte[3];
		Play.onEventThread(() -> {
			// Weight 1 and no food kill the cow at frame 16. lifeState 0 means a spare cow took
			// its place, 1 that no spare was left, and 2 that the last living cow died.
			twoCows(1, 0, 1);
			ticks(16);
			assertEquals(0, MilkGame.spareCows);
			lifeState[0] = MilkGame.lifeState;
			twoCows(1, 0, 0);
			ticks(16);
			lifeState[1] = MilkGame.lifeState;
			Cow last = twoCows(1, 0, 2);
			MilkGame.cows[3].dead = true;
			ticks(16);
			assertTrue(last.dead);
			lifeState[2] = MilkGame.lifeState;
		});
		assertArrayEquals(new byte[] {0, 1, 2}, lifeState);
		// The round then ends on the game-over screen.
		Play.waitFor(MilkGame.SCR_GAME_OVER);
	}
}
