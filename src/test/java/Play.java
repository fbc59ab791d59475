import org.microemu.app.Headless;

// Runs the MIDlet in this JVM, as MicroEmulator's headless host, and plays it with keys.
final class Play {

	/**
	 * Key codes as the host hands them on; STAR is the character code of '*'.
	 */
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int STAR = 42;

	/**
	 * Kept across tests. Only restart replaces it.
	 */
	static MilkGame game;
	// the screens that the last start went through, and how far the loading bar filled
	static StringBuffer screens;
	static int loaded;

	static synchronized MilkGame start() throws Exception {
		if (game == null) {
			restart();
		}
		return game;
	}

	// starts the MIDlet anew and waits for the main menu
	static synchronized void restart() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "GameMIDlet"});
		screens = new StringBuffer();
		loaded = 0;
		byte shown = -1;
		// Waits at most 3000 x 10 ms. Each screen is noted once, in the order it first shows.
		for (int i = 0; i < 3000 && shown != MilkGame.SCR_MAIN_MENU; i++) {
			if (MilkGame.gameState != shown) {
				shown = MilkGame.gameState;
				screens.append(shown).append(' ');
			}
			if (shown == MilkGame.SCR_LOADING && MilkGame.gauge != null) {
				// Keeps the last gauge value seen while loading.
				loaded = MilkGame.gauge.value;
			}
			Thread.sleep(10);
		}
		game = GameMIDlet.instance.game;
	}

	// runs on the host's event thread, where frames, paints and keys run, and waits for it
	static void onEventThread(final Runnable task) throws Exception {
		final Object done = new Object();
		final boolean[] ran = {false};
		// The lock is taken before queueing, so the task's notify can't come before this thread
		// waits.
		synchronized (done) {
			GameMIDlet.display.callSerially(new Runnable() {
				public void run() {
					try {
						task.run();
					} finally {
						synchronized (done) {
							ran[0] = true;
							done.notifyAll();
						}
					}
				}
			});
			// The flag guards against wakeups that come before the task has run.
			while (!ran[0]) {
				done.wait(5000);
			}
		}
	}

	// a key as the host hands it on, on the farm once the farmer has finished his last action;
	// waits until the screen has taken it
	static void press(final int keyCode) throws Exception {
		Thread.sleep(60);
		// Waits up to 2 s for the farmer to finish, because keys are only taken once he has.
		for (int i = 0; i < 100 && MilkGame.gameState == MilkGame.SCR_FARM && MilkGame.farmerAction != 0; i++) {
			Thread.sleep(20);
		}
		onEventThread(new Runnable() {
			public void run() {
				game.keyPressed(keyCode);
			}
		});
		// keyReady stays true until the screen has taken the key; the wait is capped at 2 s.
		for (int i = 0; i < 100 && MilkGame.keyReady; i++) {
			Thread.sleep(20);
		}
	}

	static void waitFor(byte state) throws Exception {
		// Waits at most 600 x 50 ms before failing with both screens named.
		for (int i = 0; i < 600 && MilkGame.gameState != state; i++) {
			Thread.sleep(50);
		}
		if (MilkGame.gameState != state) {
			throw new AssertionError("screen " + MilkGame.gameState + " where " + state + " was awaited");
		}
	}

	// back to the main menu, its selection on the first item
	static void mainMenu() throws Exception {
		start();
		onEventThread(new Runnable() {
			public void run() {
				MilkGame.gameState = MilkGame.SCR_MAIN_MENU;
				// -1 lets the menu pick its own first item: 0 with a saved farm, 1 without.
				MilkGame.mainMenuSel = -1;
				// Drops keys left over from the last test.
				MilkGame.clearKeyInput();
			}
		});
		Thread.sleep(100);
	}

	// moves down the main menu to the item and chooses it
	static void choose(int item) throws Exception {
		// Without a saved farm DOWN wraps from 6 to 1, so item 0 is never reached and this loop
		// never ends.
		while (MilkGame.mainMenuSel != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	static void newGame() throws Exception {
		mainMenu();
		choose(1);
		waitFor(MilkGame.SCR_FARM);
	}
}
