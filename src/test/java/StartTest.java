/*
 * Checks the start-up screens and images, main menu navigation, the help and credits pages, the
 * pause keys and quitting, with each test driving the running MIDlet through Play. Quitting ends
 * the MIDlet, so the last test starts a new one for the tests that follow.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

	@Test
	public void startShowsLogosLoadingAndMainMenuWithEveryImage() throws Exception {
		Play.restart();
		// Each number is a gameState that the start passed through, recorded in order up to the
		// main menu, and the loading gauge must have reached 13.
		assertEquals("1 2 16 3 4 ", Play.screens.toString());
		assertEquals(13, Play.loaded);
		// The three logos are released after start-up, while every game image stays loaded.
		assertNull(Sprites.firstLogo);
		assertNull(Sprites.secondLogo);
		assertNull(Sprites.thirdLogo);
		Object[] images = {Sprites.titleImage, Sprites.titleCaption, Sprites.menuDecoration, Sprites.headerLogo, Sprites.scoreBanner, Sprites.background, Sprites.bottomPanel, Sprites.playerSprites, Sprites.cowSprites, Sprites.pipeSprites, Sprites.exhaustSprites, Sprites.vehicleSprites, Sprites.dripSprites, Sprites.bucketImage};
		for (int i = 0; i < images.length; i++) {
			assertNotNull("image " + i, images[i]);
		}
	}

	@Test
	public void arrowKeysMoveTheMainMenuSelectionAndWrapAround() throws Exception {
		Play.mainMenu();
		// Without a saved farm the first item, which loads one, is skipped, so the selection
		// starts at 1.
		int first = MilkGame.savedCows == 0 ? 1 : 0;
		Play.press(Play.DOWN);
		assertEquals(first + 1, MilkGame.mainMenuSel);
		Play.press(Play.UP);
		Play.press(Play.UP);
		// Worked: from first + 1, UP reaches first and the next UP wraps to the last item, 6; DOWN
		// from 6 wraps back to first.
		assertEquals(6, MilkGame.mainMenuSel);
		Play.press(Play.DOWN);
		assertEquals(first, MilkGame.mainMenuSel);
	}

	@Test
	public void helpPagesGoBackAndNextAndQuitToTheMainMenu() throws Exception {
		Play.mainMenu();
		Play.choose(4);
		assertEquals(MilkGame.SCR_HELP, MilkGame.gameState);
		for (int page = 1; page <= 5; page++) {
			Play.press(Play.FIRE);
			assertEquals(page, MilkGame.helpPageIndex);
		}
		// After LEFT, FIRE goes back a page, from 5 to 4; after RIGHT it goes forward again, and
		// FIRE on the last page returns to the main menu.
		Play.press(Play.LEFT);
		Play.press(Play.FIRE);
		assertEquals(4, MilkGame.helpPageIndex);
		Play.press(Play.RIGHT);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		assertEquals(MilkGame.SCR_MAIN_MENU, MilkGame.gameState);
	}

	@Test
	public void helpFromThePauseMenuReturnsThereAndTheRoundGoesOnWhereItWas() throws Exception {
		Play.newGame();
		Play.press(Play.DOWN);
		Play.press(Play.STAR);
		assertEquals(MilkGame.SCR_PAUSE_MENU, MilkGame.gameState);
		// The third pause item opens help, and going back from its first page returns to the pause
		// menu, not the main menu.
		Play.press(Play.DOWN);
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		assertEquals(MilkGame.SCR_HELP, MilkGame.gameState);
		Play.press(Play.LEFT);
		Play.press(Play.FIRE);
		assertEquals(MilkGame.SCR_PAUSE_MENU, MilkGame.gameState);
		// again, and the clear key on the third page, whose farmer stands elsewhere
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		assertEquals(2, MilkGame.helpPageIndex);
		Play.press(-11);
		assertEquals(MilkGame.SCR_PAUSE_MENU, MilkGame.gameState);
		Play.press(Play.UP);
		Play.press(Play.UP);
		Play.press(Play.FIRE);
		// Resuming keeps the cursor where it stood before the pause.
		assertEquals(MilkGame.SCR_FARM, MilkGame.gameState);
		assertEquals(1, MilkGame.cursorRow);
		assertEquals(1, MilkGame.cursorCol);
	}

	@Test
	public void creditsReturnOnAnyKeyToTheMenuTheyCameFrom() throws Exception {
		Play.mainMenu();
		Play.choose(5);
		assertEquals(MilkGame.SCR_CREDITS, MilkGame.gameState);
		Play.press(Play.DOWN);
		assertEquals(MilkGame.SCR_MAIN_MENU, MilkGame.gameState);
		Play.newGame();
		Play.press(Play.STAR);
		for (int i = 0; i < 3; i++) {
			Play.press(Play.DOWN);
		}
		Play.press(Play.FIRE);
		assertEquals(MilkGame.SCR_CREDITS, MilkGame.gameState);
		Play.press(Play.FIRE);
		assertEquals(MilkGame.SCR_PAUSE_MENU, MilkGame.gameState);
	}

	@Test
	public void starHashAndSoftKeysPauseTheRoundAndQuitLeadsToTheMainMenu() throws Exception {
		Play.newGame();
		// 42 and 35 are the character codes of * and #; -6 and -7 are the soft-key codes that the
		// host passes on.
		int[] pauseKeys = {Play.STAR, 35, -6, -7};
		for (int i = 0; i < pauseKeys.length; i++) {
			Play.press(pauseKeys[i]);
			assertEquals(MilkGame.SCR_PAUSE_MENU, MilkGame.gameState);
			Play.press(Play.FIRE);
			assertEquals(MilkGame.SCR_FARM, MilkGame.gameState);
		}
		Play.press(Play.STAR);
		// The item that UP reaches from the first pause item leads to the main menu.
		Play.press(Play.UP);
		Play.press(Play.FIRE);
		assertEquals(MilkGame.SCR_MAIN_MENU, MilkGame.gameState);
	}

	@Test
	public void quitFromTheMainMenuEndsTheMIDlet() throws Exception {
		Play.mainMenu();
		MIDlet midlet = GameMIDlet.instance;
		Play.choose(6);
		Thread.sleep(500);
		// Once notifyDestroyed has run, the bridge no longer reports this MIDlet as the current
		// one.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// the later tests play on a game started anew
		Play.restart();
	}
}
