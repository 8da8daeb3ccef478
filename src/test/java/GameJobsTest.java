/*
 * Plays whole games end to end through the emulator helper: each test starts a fresh run, presses
 * keys as the player would, and reads the game's private fields to check the result.
 * Emulator.start gives new in-memory record stores, so every test begins with no saved game, no
 * high scores and a trial count of 5. Only Emulator.restart keeps the stores of the run before it,
 * which is how saving and restoring are checked. Each new game started lowers currentLevel by one,
 * so the tests count trials from there.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The jobs of a game: new game, play, win, back and continue, save and restore, the trial. */
class GameJobsTest {

	/**
	 * Scans row by row and returns the first cell whose board value is 0, so repeated calls return
	 * the same cell until it is filled; throws when the board is full.
	 */
	private static int[] openCell(SudokuGame game) {
		for (int row = 0; row < 9; row++)
			for (int col = 0; col < 9; col++)
				if (game.board[row][col] == 0) return new int[] { row, col };
		throw new AssertionError("no open cell");
	}

	/**
	 * Reads revealed rather than board, so a cell the player has filled never counts as given.
	 */
	private static int[] givenCell(SudokuGame game) {
		for (int row = 0; row < 9; row++)
			for (int col = 0; col < 9; col++)
				if (game.revealed[row][col] != 0) return new int[] { row, col };
		throw new AssertionError("no given cell");
	}

	/** A digit that is already in the cell's row, so entering it is a conflict. */
	private static int conflicting(SudokuGame game, int row) {
		// Used on a row whose cursor cell is open, so the first digit found comes from another
		// cell of that row and entering it must clash; throws if the whole row is empty.
		for (int col = 0; col < 9; col++)
			if (game.board[row][col] != 0) return game.board[row][col];
		throw new AssertionError("empty row");
	}

	/**
	 * Clones each row so that later key presses on the live board do not change the snapshot.
	 */
	private static int[][] copy(int[][] grid) {
		int[][] copy = new int[9][];
		for (int row = 0; row < 9; row++) copy[row] = grid[row].clone();
		return copy;
	}

	@Test
	void newGameAsksWithTheTrialCountThenStartsAGeneratedPuzzle() {
		SuDoKuApp app = Emulator.start();
		// With no saved game the menu opens on New game, so fire picks it without moving.
		Emulator.press(Emulator.FIRE);
		InfoScreen dialog = Emulator.screen(InfoScreen.class);
		assertEquals("You have 4 trial games left after this one. Start?", Emulator.text(dialog));
		Emulator.press(Emulator.FIRE);
		Emulator.screen(BoardScreen.class);
		Emulator.awaitPlay();
		SudokuGame game = Emulator.game().state;
		// Every given must equal the solution and already be on the board, and their count must be
		// 81 less the cells removed for the current difficulty.
		int givens = 0;
		for (int row = 0; row < 9; row++)
			for (int col = 0; col < 9; col++)
				if (game.revealed[row][col] != 0) {
					givens++;
					assertEquals(game.solution[row][col], game.revealed[row][col]);
					assertEquals(game.solution[row][col], game.board[row][col]);
				}
		assertEquals(81 - MediaUtil.removedCells[app.difficultyLevel], givens);

		// over the saved game: the overwrite question, then the trial count, not paused
		Emulator.press(Emulator.RIGHT_SOFT);
		// Back from play saves the game, so Continue becomes selectable and is the selected item.
		MenuCanvas menu = Emulator.screen(MenuCanvas.class);
		assertEquals(0, menu.getSelected(), "Continue is enabled and chosen");
		// With a saved game, New game first asks the question from config key 18, and only after
		// it is confirmed does the trial-count dialog follow.
		Emulator.press(Emulator.DOWN, Emulator.FIRE);
		Emulator.screen(InfoScreen.class);
		assertEquals(SuDoKuApp.config.getValue("18"), Emulator.text(Emulator.current()));
		Emulator.press(Emulator.FIRE);
		Emulator.screen(InfoScreen.class);
		assertEquals("You have 3 trial games left after this one. Start?", Emulator.text(Emulator.current()));
		// The static paused flag must stay false through the dialogs, or the next board would open
		// paused.
		assertFalse(PausableCanvas.paused);
		Emulator.press(Emulator.FIRE);
		Emulator.screen(BoardScreen.class);
		Emulator.await(() -> Emulator.game().state.state == 3);
		// Two games have been started from a count of 5: 5 to 4 to 3.
		assertEquals(3, app.currentLevel);
	}

	@Test
	void playMovesEntersMarksTakesNotesHintsUndoesAndRedoes() {
		Emulator.start();
		SudokuGame game = Emulator.newGame();
		// moveTo presses only DOWN and RIGHT, so the cursor is brought to the top-left corner
		// before testing the wrap the other way.
		Emulator.moveTo(0, 0);
		Emulator.press(Emulator.UP, Emulator.LEFT);
		assertArrayEquals(new int[] { 8, 8 }, new int[] { game.cursorRow, game.cursorCol }, "moves wrap around");
		Emulator.press(Emulator.DOWN, Emulator.RIGHT);
		assertArrayEquals(new int[] { 0, 0 }, new int[] { game.cursorRow, game.cursorCol });

		int[] given = givenCell(game);
		Emulator.moveTo(given[0], given[1]);
		int value = game.board[given[0]][given[1]];
		// value % 9 + 1 is always a digit from 1 to 9 other than value: 9 gives 1, 4 gives 5.
		Emulator.press('0' + value % 9 + 1);
		assertEquals(value, game.board[given[0]][given[1]], "a given cell ignores digits");

		int[] cell = openCell(game);
		int row = cell[0], col = cell[1], answer = game.solution[row][col];
		Emulator.moveTo(row, col);
		int wrong = conflicting(game, row);
		// A clashing digit stays on the board; it is counted as an error rather than refused.
		Emulator.press('0' + wrong);
		assertEquals(wrong, game.board[row][col]);
		assertEquals(1, game.errorCount, "a conflict adds an error");
		Emulator.press('0' + wrong);
		assertEquals(0, game.board[row][col], "the same digit again clears the cell");
		// A right digit leaves errorCount at the 1 from the clash.
		Emulator.press('0' + answer);
		assertEquals(answer, game.board[row][col]);
		assertEquals(1, game.errorCount);
		Emulator.press(Emulator.FIRE);
		assertTrue(game.marked[row][col], "fire marks a valid filled cell");
		Emulator.press(Emulator.FIRE);
		assertFalse(game.marked[row][col]);

		// Undo goes back to the state before the last entry, which was the cell cleared by the
		// repeated digit, so it reads 0.
		Emulator.press(Emulator.POUND);
		assertEquals(0, game.board[row][col], "# undoes the entry");
		Emulator.press('0');
		assertEquals(answer, game.board[row][col], "0 redoes the entered digit");
		assertTrue(game.valid[row][col], "the redone right digit is checked again");
		Emulator.press(Emulator.FIRE);
		assertTrue(game.marked[row][col], "fire marks the redone digit");

		// The first open cell is now filled, so openCell returns another one.
		int[] other = openCell(game);
		Emulator.moveTo(other[0], other[1]);
		Emulator.press(Emulator.FIRE);
		assertEquals(4, game.state, "fire on an open cell opens the notes");
		// Each digit toggles its own note: 3 goes on and off, 5 stays on.
		Emulator.press('3', '5', '3');
		assertTrue(game.candidates[other[0]][other[1]][5]);
		assertFalse(game.candidates[other[0]][other[1]][3]);
		Emulator.press(Emulator.FIRE);
		assertEquals(3, game.state);

		// The cursor is still on the open cell from the notes, so the hint fills that cell.
		Emulator.press(Emulator.STAR);
		assertEquals(game.solution[other[0]][other[1]], game.board[other[0]][other[1]]);
		assertEquals(1, game.hintCount);

		Emulator.await(() -> Emulator.game().elapsedTime >= 1000);
	}

	@Test
	void theLastRightDigitWinsScoresAndShowsTheWinScreenThenTheBoard() {
		SuDoKuApp app = Emulator.start();
		SudokuGame game = Emulator.newGame();
		// A hint taken first makes hintCount 1 in the score.
		Emulator.press(Emulator.STAR);
		Emulator.win();
		long seconds = game.elapsedMillis / 1000;
		assertTrue(seconds >= 1);
		// Score with whole seconds floored and integer division; at difficulty 1 after 2 s, no
		// errors and one hint: 100 * 3 * 81000 / (2 * (0 + 3 + 1)) = 3037500.
		assertEquals(100L * (app.difficultyLevel + 2) * 81000 / (seconds * (game.errorCount + 3 * game.hintCount + 1)),
				game.score);
		assertEquals(game.score, app.lastScore);
		// The stores were new, so the only high score is this one, at index 0.
		assertEquals(Long.valueOf(game.score), ((java.util.Vector<?>) Emulator.field(app, "highScoreScores")).elementAt(0));
		BoardScreen board = Emulator.screen(BoardScreen.class);
		assertFalse(board.confirmPending, "the win screen shows first");
		// lastRepaintTime is sampled twice, 300 ms apart; the same value shows nothing repainted
		// the win screen in between.
		Emulator.sleep(200);
		Object painted = Emulator.field(board, "lastRepaintTime");
		Emulator.sleep(300);
		assertEquals(painted, Emulator.field(board, "lastRepaintTime"), "the win screen does not paint itself again");
		// The first right soft key leaves the win screen for the board, the second goes to the
		// menu.
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(board.confirmPending, "the right soft key shows the board");
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.screen(MenuCanvas.class);
	}

	@Test
	void backToTheMenuPausesTheGameAndContinueResumesIt() {
		SuDoKuApp app = Emulator.start();
		SudokuGame game = Emulator.newGame();
		int[] cell = openCell(game);
		Emulator.moveTo(cell[0], cell[1]);
		// One right digit makes the board differ from the generated one, so the comparison after
		// resuming means something.
		Emulator.press('0' + game.solution[cell[0]][cell[1]]);
		int[][] board = copy(game.board);
		Emulator.await(() -> Emulator.game().elapsedTime >= 1000);
		Emulator.press(Emulator.RIGHT_SOFT);
		MenuCanvas menu = Emulator.screen(MenuCanvas.class);
		assertEquals(0, menu.getSelected());
		// Read once the menu is shown, after the game has stopped its timer.
		long paused = game.elapsedMillis;
		Emulator.sleep(2000);
		Emulator.press(Emulator.FIRE);
		BoardScreen screen = Emulator.screen(BoardScreen.class);
		Emulator.await(() -> screen.elapsedTime > paused);
		// Two seconds passed on the menu; a resumed timer still under paused + 1500 shows they
		// were not counted.
		assertTrue(screen.elapsedTime < paused + 1500, "the timer did not run on the menu");
		assertArrayEquals(board, game.board);
		assertEquals(3, game.state);
	}

	@Test
	void quittingSavesTheGameSettingsAndScoresAndTheNextStartRestoresThem() {
		SuDoKuApp app = Emulator.start();
		SudokuGame game = Emulator.newGame();
		int[] cell = openCell(game);
		Emulator.moveTo(cell[0], cell[1]);
		// The left soft key in play turns music off, since it starts on.
		Emulator.press('0' + game.solution[cell[0]][cell[1]], Emulator.LEFT_SOFT);
		assertFalse(SuDoKuApp.musicEnabled);
		app.addHighScore("best", 1234);
		int[][] board = copy(game.board);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.screen(MenuCanvas.class);
		long time = game.elapsedMillis;
		// The right soft key on the menu asks to quit and fire confirms; quitting saves and clears
		// the instance.
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.screen(InfoScreen.class);
		Emulator.press(Emulator.FIRE);
		assertNull(SuDoKuApp.instance);
		// Set back to true so that only a load from the stores can make it false again.
		SuDoKuApp.musicEnabled = true;

		app = Emulator.restart();
		MenuCanvas menu = Emulator.screen(MenuCanvas.class);
		// UP lands on item 0 only when Continue is selectable; with it disabled the selection
		// would skip it.
		Emulator.press(Emulator.UP);
		assertEquals(0, menu.getSelected(), "Continue is enabled");
		// One game was started in the run before, so the saved count is 4.
		assertEquals(4, app.currentLevel);
		assertFalse(SuDoKuApp.musicEnabled);
		assertEquals(Long.valueOf(1234), ((java.util.Vector<?>) Emulator.field(app, "highScoreScores")).elementAt(0));
		Emulator.press(Emulator.FIRE);
		Emulator.screen(BoardScreen.class);
		SudokuGame restored = Emulator.game().state;
		assertArrayEquals(board, restored.board);
		assertEquals(time, restored.elapsedMillis);
		// A restored game has no redo left, so 0 leaves the board as it was.
		Emulator.press('0');
		assertArrayEquals(board, restored.board, "nothing to redo after the restore");
	}

	@Test
	void afterTheTrialsGamesNewGameIsDisabledAndAWonLastGameEndsOnTheTrialOverScreen() {
		SuDoKuApp app = Emulator.start();
		// Each pass starts a game and goes back to the menu; newGame's extra fire answers the
		// overwrite question when the saved game makes it appear, and the count reads 4, 3, 2, 1,
		// 0.
		for (int left = 4; left >= 0; left--) {
			Emulator.newGame();
			assertEquals(left, app.currentLevel);
			Emulator.press(Emulator.RIGHT_SOFT);
		}
		MenuCanvas menu = Emulator.screen(MenuCanvas.class);
		// With no trials left New game is skipped, so DOWN from Continue lands on item 2.
		Emulator.press(Emulator.DOWN);
		assertEquals(2, menu.getSelected(), "New game is disabled");
		Emulator.press(Emulator.UP, Emulator.FIRE);
		Emulator.screen(BoardScreen.class);
		Emulator.win();
		// After a win with no trials left, leaving the board shows the screen of config key 32
		// instead of the menu.
		Emulator.press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
		HelpScreen over = Emulator.screen(HelpScreen.class);
		assertEquals(SuDoKuApp.config.getValue("32"), Emulator.text(over));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertNull(SuDoKuApp.instance, "its right soft key quits");

		// restart keeps the stores, so the saved won game with no trials left is seen again at
		// start.
		Emulator.restart();
		assertEquals(SuDoKuApp.config.getValue("32"), Emulator.text(Emulator.screen(HelpScreen.class)),
				"a won game with none left starts on the trial-over screen");
	}
}
