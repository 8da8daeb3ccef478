/*
 * Calls the MIDlet's keeping methods directly on one instance started once for the class: saveGame
 * and loadGame, saveSettings and loadSettings, and addHighScore. Each test sets values, writes
 * them, overwrites them and reads them back, so a field left out of a record would fail its
 * assertion.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the MIDlet keeps: the saved game, the settings record, the high scores. */
class SuDoKuAppTest {
	/**
	 * Shared by all tests; each one sets the values it reads back.
	 */
	private static SuDoKuApp app;

	@BeforeAll
	static void startTheGame() {
		app = Emulator.start();
	}

	@Test
	void saveGameAndLoadGameKeepTheWholeGame() {
		SudokuGame game = Emulator.game().state;
		// Every field is set to a value unlike a fresh game's, such as the last history slot and
		// an index mid-way, so a field missed by save or load would show.
		game.difficulty = 2;
		game.generate(game.size);
		game.state = 4;
		game.board[0][0] = 0;
		game.marked[8][8] = true;
		game.valid[0][0] = false;
		game.candidates[0][0][9] = true;
		game.history[199] = new int[] { 1, 2, 3, 4, 1 };
		game.historyIndex = 150;
		game.cursorRow = 7;
		game.cursorCol = 6;
		game.hintCount = 3;
		game.errorCount = 4;
		game.correctCount = 5;
		game.elapsedMillis = 123456;
		Emulator.game().confirmPending = true;
		// Keeps the saved game's arrays; the loaded game is new, so its arrays are compared with
		// these.
		int[][] board = game.board, revealed = game.revealed, solution = game.solution, history = game.history;
		boolean[][] valid = game.valid, marked = game.marked;
		boolean[][][] candidates = game.candidates;
		app.saveGame(1);

		// A new game on the same board screen replaces the state and confirmPending is cleared, so
		// loadGame must bring both back.
		SudokuGame loaded = new SudokuGame(Emulator.game());
		Emulator.game().state = loaded;
		Emulator.game().confirmPending = false;
		app.loadGame(1);
		assertArrayEquals(board, loaded.board);
		assertArrayEquals(revealed, loaded.revealed);
		assertArrayEquals(solution, loaded.solution);
		assertArrayEquals(valid, loaded.valid);
		assertArrayEquals(marked, loaded.marked);
		assertArrayEquals(candidates, loaded.candidates);
		for (int i = 0; i < 200; i++) assertArrayEquals(history[i], loaded.history[i]);
		assertEquals(150, loaded.historyIndex);
		assertArrayEquals(new int[] { 7, 6, 2, 4, 3, 4, 5 }, new int[] { loaded.cursorRow, loaded.cursorCol,
				loaded.difficulty, loaded.state, loaded.hintCount, loaded.errorCount, loaded.correctCount });
		assertEquals(123456, loaded.elapsedMillis);
		assertTrue(Emulator.game().confirmPending);
		assertTrue(app.hasSave);
	}

	@Test
	void theSettingsRecordKeepsTheSaveFlagDifficultyTrialCountAndMusic() {
		app.hasSave = true;
		app.difficultyLevel = 0;
		app.currentLevel = 3;
		SuDoKuApp.musicEnabled = false;
		app.saveSettings();
		app.hasSave = false;
		app.difficultyLevel = 2;
		app.currentLevel = 5;
		SuDoKuApp.musicEnabled = true;
		app.loadSettings();
		assertTrue(app.hasSave);
		assertEquals(0, app.difficultyLevel);
		assertEquals(3, app.currentLevel);
		assertFalse(SuDoKuApp.musicEnabled);
		// Loading a set save flag makes resumeMode 1.
		assertEquals(1, app.resumeMode, "the saved game is loaded at the next start");
		// Music is set back on for the other tests.
		SuDoKuApp.musicEnabled = true;
	}

	@Test
	void highScoresKeepTheBestFiveHighestFirstAndEqualScoresAfterOlderOnes() {
		long[] scores = { 300, 100, 500, 300, 400, 200, 50 };
		for (int i = 0; i < scores.length; i++) app.addHighScore("p" + i, scores[i]);
		// 300 comes twice: p0 was added before p3 and stays ahead; 100 and 50 fall out of the
		// five.
		assertEquals("[500, 400, 300, 300, 200]", Emulator.field(app, "highScoreScores").toString());
		assertEquals("[p2, p4, p0, p3, p5]", Emulator.field(app, "highScoreNames").toString());
		// 600 becomes first and a blank name is replaced by the config value of key 19.
		app.addHighScore(" ", 600);
		assertEquals(SuDoKuApp.config.getValue("19"), ((Vector<?>) Emulator.field(app, "highScoreNames")).elementAt(0),
				"a blank name is replaced");
	}
}
