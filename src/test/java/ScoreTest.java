/*
 * Covers the high-score table: the record codec's round trip, showing the table from the main
 * menu, entering a name after a game that beats a table score, and how a total is ranked. table()
 * stores five known entries and reloads them, so each test that calls it starts from the same
 * table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScoreTest {

	@Test
	public void scoreRecordReadsBackNamesWithTheAlphabetsOddLetters() throws Exception {
		// The names use Ñ, _, -, . and spaces, and each must come back unchanged.
		byte[] data = ScoreCodec.encode("9999", "ÑÑÑ", "500", "_-.", "250", " A ", "200", "Z9_", "1", "Ñ. ");
		assertEquals("9999", ScoreCodec.readScore1(data));
		assertEquals("ÑÑÑ", ScoreCodec.readName1(data));
		assertEquals("500", ScoreCodec.readScore2(data));
		assertEquals("_-.", ScoreCodec.readName2(data));
		assertEquals("250", ScoreCodec.readScore3(data));
		assertEquals(" A ", ScoreCodec.readName3(data));
		assertEquals("200", ScoreCodec.readScore4(data));
		assertEquals("Z9_", ScoreCodec.readName4(data));
		assertEquals("1", ScoreCodec.readScore5(data));
		assertEquals("Ñ. ", ScoreCodec.readName5(data));
	}

	@Test
	public void topScoreShowsTheTableAndAnyKeyReturns() throws Exception {
		Play.mainMenu();
		Play.choose(3);
		assertEquals(MilkGame.SCR_HIGH_SCORE_LIST, MilkGame.gameState);
		assertFalse(MilkGame.newHighScore);
		Play.press(Play.DOWN);
		assertEquals(MilkGame.SCR_MAIN_MENU, MilkGame.gameState);
	}

	static void table() {
		MilkGame.saveScores("500", "COW", "250", "MOO", "200", "HAY", "100", "PEN", "50", "FRM");
		MilkGame.loadRecords(false, true);
	}

	@Test
	public void aGameEndingAboveATableScoreEntersTheNameAndStoresTheTable() throws Exception {
		Play.newGame();
		Play.onEventThread(() -> {
			table();
			MilkGame.score = 600;
			MilkGame.spareCows = 0;
			// Weight 1 with no spare cow left means one milking kills the last cow and ends the
			// game with 600.
			MilkGame.cows[4].weight = 1;
		});
		// the last cow milked to death
		Play.press(Play.DOWN);
		Play.press(Play.RIGHT);
		Play.press(Play.FIRE);
		Play.waitFor(MilkGame.SCR_GAME_OVER);
		Play.press(Play.FIRE);
		Play.waitFor(MilkGame.SCR_HIGH_SCORE_LIST);
		assertEquals(600, MilkGame.finalScore);
		assertTrue(MilkGame.newHighScore);
		assertEquals(0, MilkGame.rankIndex);
		// These keys edit the name to "B A", and FIRE stores it.
		Play.press(Play.UP);
		Play.press(Play.RIGHT);
		Play.press(Play.DOWN);
		Play.press(Play.RIGHT);
		Play.press(Play.RIGHT);
		Play.press(Play.FIRE);
		assertFalse(MilkGame.newHighScore);
		assertEquals(MilkGame.SCR_HIGH_SCORE_LIST, MilkGame.gameState);
		final String[][] stored = new String[5][];
		Play.onEventThread(() -> {
			// The name is blanked before reloading, so the table read back must come from the
			// store.
			MilkGame.topScores[0][1] = "";
			MilkGame.loadRecords(false, true);
			for (int i = 0; i < 5; i++) {
				stored[i] = MilkGame.topScores[i].clone();
			}
		});
		assertArrayEquals(new String[] {"600", "B A"}, stored[0]);
		assertArrayEquals(new String[] {"500", "COW"}, stored[1]);
		// 600 went in on top, and the lowest entry, 50, dropped out.
		assertArrayEquals(new String[] {"100", "PEN"}, stored[4]);
	}

	@Test
	public void aTotalIsRankedByTheTableScoresItBeats() throws Exception {
		Play.mainMenu();
		final int[] rank = new int[4];
		final int[] totals = {50, 51, 200, 501};
		Play.onEventThread(() -> {
			table();
			for (int i = 0; i < totals.length; i++) {
				MilkGame.finalScore = totals[i];
				Play.game.computeHighScoreRank();
				// Worked against 500, 250, 200, 100 and 50: 50 only ties the last entry and gets
				// no rank; 51 beats one entry, rank 0; 200 ties 200 and beats two, rank 1; 501
				// beats all five, rank 4.
				rank[i] = MilkGame.newHighScore ? MilkGame.rankIndex : -9;
			}
		});
		// counted from the foot of the table: -9 beats none, 0 beats the last, 4 beats all
		assertArrayEquals(new int[] {-9, 0, 1, 4}, rank);
	}
}
