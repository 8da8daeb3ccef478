/*
 * Tests the game's rules by calling SudokuGame.onKey and checkWin directly, without the emulator's
 * key events. Each test builds its own generated game on the board screen of the MIDlet started
 * once for the class, and sets the cursor itself. States used are 3 in play, 4 with the notes open
 * and 6 after a win.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of a game: generation, checking a win and scoring, undo/redo and its history, hints, notes. */
class SudokuGameTest {

	@BeforeAll
	static void startTheGame() {
		Emulator.start();
	}

	/** A generated game in play, drawn on the game's own board screen. */
	private static SudokuGame generated(int difficulty) {
		// The difficulty is set before generate, which removes cells by it; state 3 puts the game
		// in play so onKey acts on it.
		SudokuGame game = new SudokuGame(Emulator.game());
		game.difficulty = difficulty;
		game.generate(game.size);
		game.state = 3;
		return game;
	}

	private static int[] openCell(SudokuGame game, int skip) {
		// Returns the open cell after skip others, row by row: skip 1 gives the second open cell.
		// Uses revealed, so a cell filled later still counts as open.
		for (int i = 0; i < 81; i++)
			if (game.revealed[i / 9][i % 9] == 0 && skip-- == 0) return new int[] { i / 9, i % 9 };
		throw new AssertionError("no open cell");
	}

	private static void cursor(SudokuGame game, int[] cell) {
		game.cursorRow = cell[0];
		game.cursorCol = cell[1];
	}

	@Test
	void aGeneratedPuzzleIsACompleteValidGridWithTheGivensItsDifficultyLeaves() {
		SudokuGame game = generated(0);
		int givens = 0;
		for (int i = 0; i < 9; i++) {
			boolean[] row = new boolean[10], col = new boolean[10], box = new boolean[10];
			for (int j = 0; j < 9; j++) {
				row[game.solution[i][j]] = true;
				col[game.solution[j][i]] = true;
				// Box i holds rows i / 3 * 3 + j / 3 and columns i % 3 * 3 + j % 3; for i = 4, j =
				// 5 that is cell (4, 5) in the centre box.
				box[game.solution[i / 3 * 3 + j / 3][i % 3 * 3 + j % 3]] = true;
				if (game.revealed[i][j] != 0) {
					givens++;
					assertEquals(game.solution[i][j], game.revealed[i][j]);
				}
				// At the start the board holds only the givens, with 0 in every open cell.
				assertEquals(game.revealed[i][j], game.board[i][j]);
			}
			for (int v = 1; v <= 9; v++) assertTrue(row[v] && col[v] && box[v], "row, column and box " + i + " hold " + v);
		}
		assertEquals(81 - MediaUtil.removedCells[0], givens);
	}

	@Test
	void checkWinFlagsConflictsAndScoresACompleteGrid() {
		SudokuGame game = generated(1);
		for (int i = 0; i < 81; i++) game.board[i / 9][i % 9] = game.solution[i / 9][i % 9];
		// The digit of (0, 1) put in (0, 0) appears twice in row 0, so both cells are flagged.
		game.board[0][0] = game.solution[0][1];
		game.checkWin();
		assertFalse(game.valid[0][0]);
		assertFalse(game.valid[0][1], "the digit it clashes with");
		assertTrue(game.valid[8][8]);
		assertEquals(3, game.state);

		game.board[0][0] = game.solution[0][0];
		// 90500 ms is 90 s, difficulty 1 gives 3, errors plus 3 hints plus 1 give 6: 100 * 3 *
		// 81000 / (90 * 6) = 45000.
		game.elapsedMillis = 90500;
		game.errorCount = 2;
		game.hintCount = 1;
		game.checkWin();
		assertEquals(6, game.state);
		assertEquals(100L * 3 * 81000 / (90 * (2 + 3 + 1)), game.score);
		assertEquals(game.score, SuDoKuApp.instance.lastScore);
		assertTrue(((java.util.Vector<?>) Emulator.field(SuDoKuApp.instance, "highScoreScores")).contains(Long.valueOf(game.score)));
	}

	@Test
	void undoAndRedoStepThroughEntriesTogetherWithTheNotesAfterThem() {
		SudokuGame game = generated(1);
		int[] first = openCell(game, 0), second = openCell(game, 1);
		cursor(game, first);
		// History built: 5 in the first cell, then in the second the notes open, note 7 is set,
		// the notes close and 3 is entered.
		game.onKey('5');
		cursor(game, second);
		game.onKey(Emulator.FIRE);
		game.onKey('7');
		game.onKey(Emulator.FIRE);
		game.onKey('3');

		// The first undo takes out the 3 and leaves the note.
		game.onKey(Emulator.POUND);
		assertEquals(0, game.board[second[0]][second[1]]);
		assertTrue(game.candidates[second[0]][second[1]][7]);
		// The second undo takes out the note together with the 5 entered before it.
		game.onKey(Emulator.POUND);
		assertFalse(game.candidates[second[0]][second[1]][7], "the note goes with the entry before it");
		assertEquals(0, game.board[first[0]][first[1]]);
		assertEquals(0, game.historyIndex);
		game.onKey(Emulator.POUND);
		assertEquals(0, game.historyIndex, "nothing left to undo");

		// Redo puts the 5 back and moves the cursor to its cell.
		game.onKey('0');
		assertEquals(5, game.board[first[0]][first[1]]);
		assertArrayEquals(first, new int[] { game.cursorRow, game.cursorCol });
		game.onKey('0');
		assertTrue(game.candidates[second[0]][second[1]][7]);
		assertEquals(3, game.board[second[0]][second[1]]);
		game.onKey('0');
		assertEquals(3, game.board[second[0]][second[1]], "nothing left to redo");
	}

	@Test
	void theHistoryKeepsItsLastHundredEntriesWhenItReachesTwoHundred() {
		SudokuGame game = generated(1);
		cursor(game, openCell(game, 0));
		// entry % 9 + 1 always differs from the digit before it, so each press enters a digit
		// instead of clearing the cell; 205 entries overflow the 200-slot history.
		for (int entry = 1; entry <= 205; entry++) game.onKey('0' + entry % 9 + 1);
		assertEquals(105, game.historyIndex);
		assertEquals(199 % 9 + 1, game.history[99][3]);
		assertEquals(200 % 9 + 1, game.history[100][3]);
		game.onKey(Emulator.POUND);
		assertEquals(204 % 9 + 1, game.board[game.cursorRow][game.cursorCol]);
		game.onKey('0');
		assertEquals(205 % 9 + 1, game.board[game.cursorRow][game.cursorCol]);
	}

	@Test
	void aHintFillsAnOpenCellWithItsSolutionAndCountsButLeavesGivensAlone() {
		SudokuGame game = generated(1);
		// Moves the cursor row by row until it is on a given cell.
		for (int i = 0; game.revealed[game.cursorRow][game.cursorCol] == 0; i++) cursor(game, new int[] { i / 9, i % 9 });
		// A hint on a given changes nothing and is not counted.
		game.onKey(Emulator.STAR);
		assertEquals(0, game.hintCount);
		int[] cell = openCell(game, 0);
		cursor(game, cell);
		game.onKey(Emulator.STAR);
		assertEquals(game.solution[cell[0]][cell[1]], game.board[cell[0]][cell[1]]);
		assertEquals(1, game.hintCount);
		// Undo then redo brings back the hint's digit.
		game.onKey(Emulator.POUND);
		game.onKey('0');
		assertEquals(game.solution[cell[0]][cell[1]], game.board[cell[0]][cell[1]], "a hint is redone as its digit");
	}

	@Test
	void inTheNotesDigitsToggleCandidatesArrowsMoveAndFireMarksOrCloses() {
		SudokuGame game = generated(1);
		int[] open = openCell(game, 0);
		cursor(game, open);
		game.onKey(Emulator.FIRE);
		assertEquals(4, game.state);
		game.onKey('2');
		game.onKey('9');
		// Each digit toggles its note: 2 goes on and off, 9 stays on.
		game.onKey('2');
		assertFalse(game.candidates[open[0]][open[1]][2]);
		assertTrue(game.candidates[open[0]][open[1]][9]);
		// Arrows move the cursor and wrap by column % 9 while the notes stay open.
		game.onKey(Emulator.RIGHT);
		assertEquals((open[1] + 1) % 9, game.cursorCol);
		assertEquals(4, game.state);
		while (game.revealed[game.cursorRow][game.cursorCol] == 0) game.onKey(Emulator.RIGHT);
		game.onKey(Emulator.FIRE);
		assertTrue(game.marked[game.cursorRow][game.cursorCol], "fire on a valid filled cell marks it");
		assertEquals(4, game.state);
		cursor(game, open);
		game.onKey(Emulator.FIRE);
		assertEquals(3, game.state, "fire on an open cell closes the notes");
	}
}
