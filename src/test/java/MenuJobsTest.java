/*
 * Checks each job reached from the main menu on a fresh run, by key presses and by reading the
 * screens' private fields. choose waits for a menu, moves down until the wanted item is selected
 * and fires it; words normalises a config text the way Emulator.text normalises wrapped lines, so
 * the two can be compared. Items used are 2 and 4 for text screens, 3 for options, 5 for high
 * scores.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The jobs a player reaches from the main menu: start, texts, high scores, options, quit, pause. */
class MenuJobsTest {

	/**
	 * Relies on DOWN wrapping and on disabled items being skipped to reach any enabled index.
	 */
	private static MenuCanvas choose(int item) {
		MenuCanvas menu = Emulator.screen(MenuCanvas.class);
		while (menu.getSelected() != item) Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		return menu;
	}

	private static String words(String key) {
		// Turns a literal backslash-n pair into a space before collapsing whitespace, since
		// wrapText breaks lines there.
		return SuDoKuApp.config.getValue(key).replace("\\n", " ").replaceAll("\\s+", " ").trim();
	}

	@Test
	void startShowsTheMainMenuWithNewGameSelectedAndContinueDisabled() {
		SuDoKuApp app = Emulator.start();
		MenuCanvas menu = Emulator.screen(MenuCanvas.class);
		// With no saved game the menu selects New game, item 1, and the count starts at 5.
		assertEquals(1, menu.getSelected());
		assertEquals("Continue", SuDoKuApp.config.getValue("0"));
		assertEquals(5, app.currentLevel);
		Emulator.press(Emulator.UP);
		// Continue is disabled, so UP from item 1 wraps round to the last item, 5.
		assertEquals(5, menu.getSelected(), "up from New game skips the disabled Continue and wraps");
		Emulator.press(Emulator.DOWN);
		assertEquals(1, menu.getSelected());
	}

	@Test
	void instructionsAndAboutShowWrappedTextThatScrollsAndGoesBack() {
		Emulator.start();
		choose(2);
		HelpScreen instructions = Emulator.screen(HelpScreen.class);
		assertEquals(words("30"), Emulator.text(instructions));
		Emulator.press(Emulator.DOWN);
		// firstLine is the index of the first line shown; one DOWN scrolls by one line.
		assertEquals(1, Emulator.field(instructions, "firstLine"));
		Emulator.press(Emulator.UP);
		assertEquals(0, Emulator.field(instructions, "firstLine"));
		Emulator.press(Emulator.RIGHT_SOFT);
		choose(4);
		assertEquals(words("19"), Emulator.text(Emulator.screen(HelpScreen.class)));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.screen(MenuCanvas.class);
	}

	@Test
	void highScoresListTheBestFiveHighestFirst() {
		SuDoKuApp app = Emulator.start();
		choose(5);
		assertEquals("No high scores yet.", Emulator.text(Emulator.screen(HelpScreen.class)));
		Emulator.press(Emulator.RIGHT_SOFT);
		// Six scores: only five are kept, so 10 drops out and the rest list highest first.
		long[] scores = { 30, 10, 60, 50, 20, 40 };
		for (int i = 0; i < scores.length; i++) app.addHighScore("p" + scores[i], scores[i]);
		choose(5);
		assertEquals("1. p60 60 2. p50 50 3. p40 40 4. p30 30 5. p20 20", Emulator.text(Emulator.screen(HelpScreen.class)));
	}

	@Test
	void optionsChooseTheDifficultyOfTheNextGameAndToggleMusic() {
		SuDoKuApp app = Emulator.start();
		assertTrue(SuDoKuApp.musicEnabled);
		choose(3);
		MenuCanvas options = Emulator.screen(MenuCanvas.class);
		// Item 0 of the options opens a second MenuCanvas for the difficulty, which starts on item
		// 1.
		choose(0);
		MenuCanvas difficulty = Emulator.screen(MenuCanvas.class);
		assertNotSame(options, difficulty);
		assertEquals(1, difficulty.getSelected());
		assertEquals("Medium", Emulator.field(((Object[]) Emulator.field(difficulty, "items"))[1], "label"));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(2, app.difficultyLevel);
		// Back on the options menu, item 1 toggles music.
		choose(1);
		assertFalse(SuDoKuApp.musicEnabled);
		Emulator.press(Emulator.RIGHT_SOFT);
		SudokuGame game = Emulator.newGame();
		int givens = 0;
		for (int row = 0; row < 9; row++)
			for (int col = 0; col < 9; col++)
				if (game.revealed[row][col] != 0) givens++;
		// The new game is generated with difficulty 2 chosen above.
		assertEquals(81 - MediaUtil.removedCells[2], givens);
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(SuDoKuApp.musicEnabled, "the left soft key in play toggles music");
	}

	@Test
	void quitAsksFirstThenBackReturnsAndOkQuits() {
		Emulator.start();
		Emulator.press(Emulator.RIGHT_SOFT);
		InfoScreen dialog = Emulator.screen(InfoScreen.class);
		assertEquals("Quit SuDoKu?", Emulator.text(dialog));
		// The right soft key on the quit dialog goes back instead of quitting.
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.screen(MenuCanvas.class);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.screen(InfoScreen.class);
		Emulator.press(Emulator.FIRE);
		assertNull(SuDoKuApp.instance);
	}

	@Test
	void pauseShowsPausedUntilTheLeftSoftKey() throws Exception {
		Emulator.start();
		MenuCanvas menu = Emulator.screen(MenuCanvas.class);
		// Calls pauseApp through the bridge, as the platform would when the phone pauses the
		// MIDlet.
		MIDletBridge.getMIDletAccess(SuDoKuApp.instance).pauseApp();
		assertTrue(PausableCanvas.paused);
		Emulator.press(Emulator.DOWN);
		assertTrue(PausableCanvas.paused);
		// DOWN is ignored while paused, so the selection stays on New game.
		assertEquals(1, menu.getSelected(), "keys other than the left soft key do nothing while paused");
		Emulator.press(Emulator.LEFT_SOFT);
		assertFalse(PausableCanvas.paused);
	}
}
