/*
 * Holds one 9x9 Sudoku game's state and drives it from key presses. onKey routes each key by the
 * current state: the edit handler places digits, moves the cursor, undoes, redoes and gives hints,
 * and the select handler toggles pencil candidates. newGame resets the counters and calls
 * generate, which fills board by randomized backtracking, copies it to solution, blanks cells and
 * repeats until hasUniqueSolution accepts the result; the remaining givens are then frozen in
 * revealed. Digit entries, hints and candidate toggles are logged by recordAction for undo and
 * redo, and checkWin recomputes valid and scores a finished grid. Generation and the uniqueness
 * check also use board and candidates for intermediate values, and every screen update goes
 * through the Lifecycle passed to the constructor.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class SudokuGame {
	/**
	 * Indexes MediaUtil.removedCells in generate and enters the score as the factor (difficulty +
	 * 2).
	 */
	public int difficulty = 2;
	/**
	 * Only read here, by checkWin, which turns it into whole seconds for the score.
	 */
	public long elapsedMillis = 0L;
	/**
	 * generate and newGame poll this flag, so clearing it from another thread ends generation
	 * early.
	 */
	public volatile boolean running = true;
	
	/**
	 * Current grid as played, where 0 means empty.
	 */
	public int[][] board = new int[9][9];
	/**
	 * Givens of the puzzle: a non-zero entry makes that cell fixed, and digit keys and hints skip
	 * it.
	 */
	public int[][] revealed = new int[9][9];
	/**
	 * Complete grid the puzzle was cut from; hints and the uniqueness check compare against it.
	 */
	public int[][] solution = new int[9][9];
	/**
	 * Indexed [row][col][digit]. Only digits 1 to 9 are used, so index 0 stays unused.
	 */
	public boolean[][][] candidates = new boolean[9][9][10];
	/**
	 * Set by checkWin: true when the cell's value clashes with nothing else in its row, column or
	 * box.
	 */
	public boolean[][] valid = new boolean[9][9];
	/**
	 * Toggled by fire on a filled, valid cell; undo and redo stop when they reach a marked cell.
	 */
	public boolean[][] marked = new boolean[9][9];
	
	int correctCount = 0;
	int errorCount = 0;
	/**
	 * Weighs three times as much as an error in the score.
	 */
	int hintCount = 0;
	
	int rows = 9;
	int cols = 9;
	
	int cursorRow = 0;
	int cursorCol = 0;
	
	/**
	 * Each row is {row, col, prior value or candidate flag, digit, 1 for a candidate toggle}.
	 * recordAction compacts the array at index 200, so higher rows are not reached.
	 */
	int[][] history = new int[220][5];
	/**
	 * Index of the last applied entry. Entries start at 1, so 0 means there is nothing to undo.
	 */
	int historyIndex = 0;
	/**
	 * Last recorded entry; redo replays entries up to this point.
	 */
	int historyEnd = 0;
	boolean ready = false;
	public long score = 1L;
	
	public int size = 9;
	
	/**
	 * Selects the key handler: 3 sends keys to handleEditKey and 4 sends them to handleSelectKey.
	 */
	volatile int state;
	/**
	 * Shared by pickCandidate and revealCell.
	 */
	private static Random random = new Random();
	private Lifecycle view;
	
	public SudokuGame(Lifecycle lc) {
		this.view = lc;
		this.score = 1L;
	}
	
	
	public void onKey(int key) {
		// This key sets state 1 whatever the current state is. In states other than 3 and 4, every
		// other key is ignored.
		if (key == -10007) {
			state = 1;
			refreshView();
			return;
		}
		
		switch (this.state) {
		case 3:
			handleEditKey(key);
			refreshView();
			break;
		case 4:
			handleSelectKey(key);
			refreshView();
			break;
		}

	}
	

	
	/**
	 * The first switch only maps digit keys to val. The second switch does the action, so val is
	 * already set when a digit case runs.
	 */
	public void handleEditKey(int key) {
		int val = 0;
		
		switch (key) {
		case Canvas.KEY_NUM0:
			val = 0;
			break;
		case Canvas.KEY_NUM1:
			val = 1;
			break;
		case Canvas.KEY_NUM2:
			val = 2;
			break;
		case Canvas.KEY_NUM3:
			val = 3;
			break;
		case Canvas.KEY_NUM4:
			val = 4;
			break;
		case Canvas.KEY_NUM5:
			val = 5;
			break;
		case Canvas.KEY_NUM6:
			val = 6;
			break;
		case Canvas.KEY_NUM7:
			val = 7;
			break;
		case Canvas.KEY_NUM8:
			val = 8;
			break;
		case Canvas.KEY_NUM9:
			val = 9;
			break;
		}
		
		switch (key) {
		case -5: // fire
			// Fire on a filled cell that clashes with nothing toggles its mark. Any other cell
			// switches to candidate-select mode (state 4).
			if ((this.board[this.cursorRow][this.cursorCol] != 0) && (this.valid[this.cursorRow][this.cursorCol])) {
				this.marked[this.cursorRow][this.cursorCol] = (!this.marked[this.cursorRow][this.cursorCol]);
			} else {
				this.state = 4;
			}
			break;
		case -2: // down
			// The cursor wraps around, so moving down from row 8 goes back to row 0.
			if (this.cursorRow < this.rows - 1) {
				this.cursorRow += 1;
			} else {
				this.cursorRow = 0;
			}
			break;
		case -1: // up
			if (this.cursorRow > 0) {
				this.cursorRow -= 1;
			} else {
				this.cursorRow = (this.rows - 1);
			}
			break;
		case -3: // left
			if (this.cursorCol > 0) {
				this.cursorCol -= 1;
			} else {
				this.cursorCol = (this.cols - 1);
			}
			break;
		case -4: // right
			if (this.cursorCol < this.cols - 1) {
				this.cursorCol += 1;
			} else {
				this.cursorCol = 0;
			}
			break;
		case Canvas.KEY_POUND:
			undo();
			break;
		// In this mode 0 means redo; a cell is cleared by entering its own digit again.
		case Canvas.KEY_NUM0:
			redo();
			break;
		
		case Canvas.KEY_STAR:
			giveHint();
			break;
			
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM7:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM9:
			// Given cells ignore digit keys.
			if (this.revealed[this.cursorRow][this.cursorCol] == 0) {
				// The entry is recorded before the board changes, so the history keeps the prior
				// value.
				recordAction(val, false);
				// Pressing the same digit twice clears the cell; for example, 5 on a cell holding
				// 5 empties it.
				if (this.board[this.cursorRow][this.cursorCol] == val) {
					this.board[this.cursorRow][this.cursorCol] = 0;
				} else {
					this.board[this.cursorRow][this.cursorCol] = val;
				}
				checkWin();
				
				// The cell is emptied while the checks run so its own value does not count as a
				// clash, and it is restored afterwards. When the cell was just cleared, the row
				// check always fails on the cell's own 0, so neither counter changes.
				int value = this.board[this.cursorRow][this.cursorCol];
				this.board[this.cursorRow][this.cursorCol] = 0;
				if ((!canPlaceInRow(this.cursorRow, value))
						|| (!canPlaceInColumn(this.cursorCol, value))
						|| (!canPlaceInBox(this.cursorRow, this.cursorCol, value))) {
					if (value != 0) {
						this.errorCount += 1;
					}
				} else {
					this.correctCount += 1;
				}
				this.board[this.cursorRow][this.cursorCol] = value;

			}

			break;
		}
	}
	
	/**
	 * Candidate-select mode: the cursor keys are the same as in edit mode, but digits flip pencil
	 * marks.
	 */
	public void handleSelectKey(int key) {
		System.out.println("gameCellSelect: " + key);
		int val = 0;
		
		switch (key) {
		case Canvas.KEY_NUM0:
			val = 0;
			break;
		case Canvas.KEY_NUM1:
			val = 1;
			break;
		case Canvas.KEY_NUM2:
			val = 2;
			break;
		case Canvas.KEY_NUM3:
			val = 3;
			break;
		case Canvas.KEY_NUM4:
			val = 4;
			break;
		case Canvas.KEY_NUM5:
			val = 5;
			break;
		case Canvas.KEY_NUM6:
			val = 6;
			break;
		case Canvas.KEY_NUM7:
			val = 7;
			break;
		case Canvas.KEY_NUM8:
			val = 8;
			break;
		case Canvas.KEY_NUM9:
			val = 9;
			break;
		}
		switch (key) {
		case -5: // fire
			if (this.cursorRow == 9) {
				if (this.cursorCol == 3) {
					undo();
				} 
				
				if (this.cursorCol == 4) {
					redo();
				} 
			} else {
				// Fire on a filled, valid cell toggles its mark; on any other cell it returns to
				// edit mode (state 3).
				if ((this.board[this.cursorRow][this.cursorCol] != 0) && (this.valid[this.cursorRow][this.cursorCol])) {
					this.marked[this.cursorRow][this.cursorCol] = (!this.marked[this.cursorRow][this.cursorCol]);
				} else {
					this.state = 3;
				}
			}
			break;
		case -2: // down
			if (this.cursorRow < this.rows - 1) {
				this.cursorRow += 1;
			} else {
				this.cursorRow = 0;
			}
			break;
		case -1: // up
			if (this.cursorRow > 0) {
				this.cursorRow -= 1;
			} else {
				this.cursorRow = (this.rows - 1);
			}
			break;
		case -3: // left
			if (this.cursorCol > 0) {
				this.cursorCol -= 1;
			} else {
				this.cursorCol = (this.cols - 1);
			}
			break;
		case -4: // right
			if (this.cursorCol < this.cols - 1) {
				this.cursorCol += 1;
			} else {
				this.cursorCol = 0;
			}

			break;
		case Canvas.KEY_NUM0:
			redo();
			break;
			
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM7:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM9:
			// The entry is recorded before the flip, so it captures whether the candidate was off.
			recordAction(val, true);
			this.candidates[this.cursorRow][this.cursorCol][val] = (!this.candidates[this.cursorRow][this.cursorCol][val]);
			break;
		}
	}


	
	/**
	 * Sets state 0 and then 2 while generating, with a refresh after each. It reaches state 3 only
	 * if generation was not stopped.
	 */
	public void newGame() {
		this.candidates = new boolean[9][9][10];
		this.valid = new boolean[9][9];
		this.marked = new boolean[9][9];
		
		// The cursor starts at the centre cell (4,4).
		cursorCol = 4;
		cursorRow = 4;
		this.errorCount = 0;
		this.hintCount = 0;
		this.correctCount = 0;
		this.state = 0;
		refreshView();
		
		running = true;
		
		this.state = 2;
		refreshView();
		// Blocks until generation finishes or running is cleared.
		generate(this.size);
		// If generation was stopped, the method leaves state 2 in place and the history untouched.
		if (!running) {
			return;
		}
		cursorCol = 4;
		cursorRow = 4;
		// Resets the history, so undo cannot reach back into an earlier game.
		this.historyIndex = 0;
		this.historyEnd = 0;
		this.state = 3;
		
		view.setActive(true);	
		refreshView();
		
	}
	
	/**
	 * Each cell is tested with its own value removed. An empty cell always fails, because its own
	 * 0 is still in the row, so the grid counts as complete only when every cell is filled and
	 * free of clashes.
	 */
	public void checkWin() {
		boolean complete = true;
		for (int r = 0; r < this.rows; r++) {
			for (int c = 0; c < this.cols; c++) {
				int v = this.board[r][c];
				this.board[r][c] = 0;
				if ((canPlaceInRow(r, v)) && (canPlaceInColumn(c, v))
						&& (canPlaceInBox(r, c, v))) {
					this.valid[r][c] = true;
				} else {
					complete = false;
					this.valid[r][c] = false;
				}
				this.board[r][c] = v;
			}
		}
		
		
		
		if (complete) {
			refreshView();
			
			view.stop();
			// Example: difficulty 2, no errors or hints, 810 seconds: 100*4*81000/(810*1) = 40000.
			// One error and one hint give weight 4, so the result is divided by 5, giving 8000.
			long seconds = this.elapsedMillis / 1000L;
			
			//calculate the score
			int weight = this.errorCount + 3 * this.hintCount;
			this.score = (100 * (this.difficulty + 2) * 81000 / (seconds * (weight + 1)));
			
			// State 7 is shown for two seconds before state 6.
			this.state = 7;
			refreshView();
			pause(2000);
			this.state = 6;
			
			
			// Hands the score to the application with a timestamp from currentTimeString.
			SuDoKuApp.instance.lastScore = this.score;
            SuDoKuApp.instance.addHighScore(currentTimeString(),
                              this.score);		
            
		}
	}

	/**
	 * Draws a random digit from 1 to 9; abs of nextInt()%9 falls in 0..8. If the digit is still a
	 * candidate it is consumed and returned, so the same cell never repeats a digit. The method
	 * returns 0 once no candidate remains.
	 */
	private int pickCandidate(int r, int c) {
		boolean endcheck = false;
		do {
			int i = Math.abs(random.nextInt() % 9) + 1;
			if (this.candidates[r][c][i]) {
				this.candidates[r][c][i] = false;
				return i;
			}
			endcheck = false;
			for (int j = 1; j <= 9; j++) {
				if (this.candidates[r][c][j]) {
					endcheck = true;
				}
			}
		} while (endcheck);
		return 0;
	}
	
	// Fills a random full grid row by row with backtracking, then removes cells until the puzzle checks as unique.
	public void generate(int n) {
		// Used only for choosing which cells to remove.
		Random rand = new Random();
		int level = 0;
		
		// Start time for the 60-second limit on the removal loop.
		long t0 = System.currentTimeMillis();
		
		this.solution = new int[this.rows][this.cols];
		this.revealed = new int[this.rows][this.cols];
		this.board = new int[this.rows][this.cols];
		this.valid = new boolean[this.rows][this.cols];
		
		for (int r = 0; r < this.rows; r++) {
			for (int c = 0; c < this.cols; c++) {
				this.valid[r][c] = true;
				// marked and candidates are not reallocated here, but this loop resets them for
				// every cell.
				this.marked[r][c] = false;
				this.board[r][c] = 0;
				for (int i = 1; i <= this.cols; i++) {
					this.candidates[r][c][i] = true;
				}
			}
		}
		
		// pos walks the grid as a linear index from 0 to 80, row by row; failCt counts dead ends
		// within the current row.
		int pos = 0;
		int failCt = 0;
		while ((pos < this.rows * this.cols) && (running)) {
			int r = pos / 9;
			int c = pos % 9;
			
			if (r != level) {
				level = r;
				failCt = 0;
			}
			// Keeps drawing digits until one fits the row, column and box, or the cell runs out of
			// candidates.
			int chosen = pickCandidate(r, c);
			if (chosen > 0) {
				boolean ok = false;
				while (!ok) {
					if (chosen <= 0) {
						break;
					}
					if ((canPlaceInRow(r, chosen))
							&& (canPlaceInColumn(c, chosen))
							&& (canPlaceInBox(r, c, chosen))) {
						ok = true;
					} else {
						ok = false;
					}
					if (!ok)
						chosen = pickCandidate(r, c);
				}
			}
			if (chosen > 0) {
				this.board[r][c] = chosen;
				
				pos++;
			} else {
				
				// Dead end: this cell gets all its candidates back and the walk steps back. The
				// previous cell keeps its reduced candidate set, so it tries a different digit
				// next.
				for (int i = 1; i <= 9; i++) {
					this.candidates[r][c][i] = true;
				}
				pos--;
				this.board[r][c] = 0;
				
				failCt++;
				// The allowed failures grow with depth; for example, row 4 tolerates 10 + 12 = 22
				// failures.
				if (failCt > 10 + level * 3) {
					// too many failures: restart from the previous row, clearing it and the current one
					int erase = (level - 1) * 9;
					pos = erase;
					// Clears 18 cells, from the start of the previous row through the end of the
					// current one, and restores their candidates.
					for (int idx = erase; idx <= erase + 17; idx++) {
						this.board[(idx / 9)][(idx % 9)] = 0;
						for (int i = 1; i <= 9; i++) {
							this.candidates[(idx / 9)][(idx % 9)][i] = true;
						}
						
					}
				}
			}
		}
		
		for (int r = 0; r < this.rows; r++)
			for (int c = 0; c < this.cols; c++) {
				this.solution[r][c] = this.board[r][c];
			}
		do {
			// Every attempt restarts from the full solution.
			for (int r = 0; r < this.rows; r++) {
				for (int c = 0; c < this.cols; c++) {
					this.board[r][c] = this.solution[r][c];
				}
			}
			
			int boxRow = 0;
			int boxCol = 0;
			
			// Each removal advances boxRow, and then boxCol, so removals cycle through the nine
			// boxes. Picking an already empty cell undoes the count with rem-- and retries in the
			// same box.
			for (int rem = 0; rem < MediaUtil.removedCells[this.difficulty]; rem++) {
				if (!running)
					break;
				int r = Math.abs(rand.nextInt() % 3) + boxRow * 3;
				int c = Math.abs(rand.nextInt() % 3) + boxCol * 3;
				if (this.board[r][c] != 0) {
					if (boxRow < this.rows / 3 - 1) {
						boxRow++;
					} else {
						boxRow = 0;
						if (boxCol < this.rows / 3 - 1)
							boxCol++;
						else {
							boxCol = 0;
						}
					}
					this.board[r][c] = 0;
				} else {
					rem--;
				}
			}
			
			// small and ii always fall in different thirds of the grid, and dist picks a band of
			// three lines. Each call tests two lines of that band against columns small and ii,
			// and the transposed case too.
			for (int big = 0; big <= 2; big++)
				for (int small = 0; small <= 5; small++)
					for (int ii = small + 1; ii <= 8; ii++)
						if (((small < 3) && (ii >= 3))
								|| ((small >= 3) && (ii >= 6))) {
							int dist = big * 3;
							clearSymmetricPair(small, ii, dist, dist + 1);
							clearSymmetricPair(small, ii, dist + 2, dist);
							clearSymmetricPair(small, ii, dist + 1, dist + 2);
						}
		}
		// Repeats until the puzzle is accepted, 60 seconds have passed, or running is cleared.
		while ((running)
				&& (System.currentTimeMillis() - t0 < 60000L)
				&& (!hasUniqueSolution()));
		
		for (int r = 0; r < this.rows; r++) {
			for (int c = 0; c < this.cols; c++) {
				// Play starts with no pencil marks, and the remaining cells become the givens.
				for (int k = 1; k <= 9; k++) {
					this.candidates[r][c][k] = false;
				}
				this.revealed[r][c] = this.board[r][c];
			}
		}
		
	
	}
	
	// Fills in naked and hidden singles; if some cells remain open, solves the rest randomly
	// several times and requires every result to match the solution.
	private boolean hasUniqueSolution()
	{
		
	   // Solves with singles, then accepts only if ten random completions of the remaining cells
	   // all equal solution. board is restored from original on the accepting paths.
	   boolean onlyPlace = true;
	   boolean removalFound = false;

	   int r = 0;int c = 0;
	   int[][] singles = new int[9][9];
	   int[][] original = new int[9][9];

	   boolean[][][] localCand = new boolean[9][9][10];
	   // Also clears the candidates field; the random fills below set it again.
	   for (r = 0; r <= 8; r++) {
	     for (c = 0; c <= 8; c++) {
	       original[r][c] = this.board[r][c];
	       int k;
	       for (k = 1; k <= 9; k++) {
	         this.candidates[r][c][k] = false;
	       }
	     }
	   }
	   // localCand starts as the digits that fit each empty cell on the current board, and nothing
	   // for filled cells.
	   for (r = 0; r <= 8; r++) {
	     for (c = 0; c <= 8; c++) {
	       if (this.board[r][c] == 0) {
	         for (int k = 1; k <= 9; k++) {
	           if ((!canPlaceInRow(r, k)) || (!canPlaceInColumn(c, k)) || 
	             (!canPlaceInBox(r, c, k))) {
	             localCand[r][c][k] = false;
	           } else {
	             localCand[r][c][k] = true;
	           }
	         }
	       } else {
	         for (int k = 1; k <= 9; k++) {
	           localCand[r][c][k] = false;
	         }
	       }
	     }
	   }
	   do {
	     removalFound = false;
	     for (r = 0; r <= 8; r++) {
	       for (c = 0; c <= 8; c++) {
	         // k1 and k2 are the lowest and highest candidates, so they are equal exactly when one
	         // candidate is left.
	         if (this.board[r][c] != 0)
	           continue; int k1 = 1; int k2 = 9;

	         while (!localCand[r][c][k1]) k1++;
	         while (!localCand[r][c][k2]) k2--;

	         if (k1 == k2) {
	           this.board[r][c] = k2;
	           removalFound = true;

	           // Using i + 1 clears digits 1 to 9 in this cell. The same pass removes k2 from its
	           // row, column and box.
	           for (int i = 0; i <= 8; i++) {
	             localCand[r][c][(i + 1)] = false;
	             localCand[r][i][k2] = false;
	             localCand[i][c][k2] = false;
	           }
	           for (int i = r / 3 * 3; i <= r / 3 * 3 + 2; i++) {
	             for (int j = c / 3 * 3; j <= c / 3 * 3 + 2; j++) {
	               localCand[i][j][k2] = false;
	             }
	           }
	         }
	       }
	     }
	     for (r = 0; r <= 8; r++) {
	       for (c = 0; c <= 8; c++) {
	         if (this.board[r][c] != 0)
	           continue;
	         for (int k = 1; k <= 9; k++) {
	           if (!localCand[r][c][k]) {
	             continue;
	           }
	           // A hidden single is placed if the digit has no other spot in its row, or else in
	           // its column, or else in its box. Each later unit is checked only when the one
	           // before it failed.
	           onlyPlace = true;
	           for (int i = 0; i <= 8; i++) {
	             if ((i == c) || (!localCand[r][i][k]))
	               continue;
	             onlyPlace = false;
	             break;
	           }

	           if (!onlyPlace) {
	             onlyPlace = true;
	             for (int i = 0; i <= 8; i++) {
	               if ((i == r) || (!localCand[i][c][k]))
	                 continue;
	               onlyPlace = false;
	               break;
	             }
	           }
	           if (!onlyPlace) {
	             onlyPlace = true;
	             for (int i = r / 3 * 3; i <= r / 3 * 3 + 2; i++) {
	               for (int j = c / 3 * 3; j <= c / 3 * 3 + 2; j++) {
	                 if ((i == r) && (j == c)) {
	                   continue;
	                 }
	                 if (!localCand[i][j][k]) continue;
	                 onlyPlace = false;
	                 break;
	               }

	               if (!onlyPlace) {
	                 break;
	               }

	             }

	           }

	           if (!onlyPlace) continue;
	           this.board[r][c] = k;
	           removalFound = true;

	           for (int i = 0; i <= 8; i++) {
	             localCand[r][c][(i + 1)] = false;
	             localCand[r][i][k] = false;
	             localCand[i][c][k] = false;
	           }
	           for (int i = r / 3 * 3; i <= r / 3 * 3 + 2; i++) {
	             for (int j = c / 3 * 3; j <= c / 3 * 3 + 2; j++) {
	               localCand[i][j][k] = false;
	             }
	           }
	         }
	       }
	     }

	   }
	   while (removalFound);
	   refreshView();
	   int openCells = 0;
	   for (r = 0; r <= 8; r++) {
	     for (c = 0; c <= 8; c++) {
	       if (this.board[r][c] != 0) continue; openCells++;
	     }
	   }

	   // No open cells means the singles alone solved the puzzle, so it is accepted. More than 30
	   // open cells rejects it outright. Both cases restore board first.
	   if ((openCells == 0) || (openCells > 30)) {
	     for (r = 0; r <= 8; r++) {
	       for (c = 0; c <= 8; c++) {
	         this.board[r][c] = original[r][c];
	       }
	     }
	     if (openCells == 0) {
	       return true;
	     }
	     return false;
	   }
	   for (r = 0; r <= 8; r++) {
	     for (c = 0; c <= 8; c++) {
	       // singles keeps the partly solved grid, and each random fill starts from it.
	       singles[r][c] = this.board[r][c];
	     }
	   }

	   int count = 0;
	   int step;
	   while (count < 10)
	   {
	     for (r = 0; r <= 8; r++) {
	       for (c = 0; c <= 8; c++) {
	         int k;
	         for (k = 1; k <= 9; k++) {
	           this.candidates[r][c][k] = true;
	         }
	         this.board[r][c] = singles[r][c];
	       }
	     }

	     step = 1;
	     // r is a linear cell index. Fixed cells are skipped in the current direction, so stepping
	     // back (step -1) passes over them too.
	     for (r = 0; r < 81;)
	     {
	       if (singles[(r / 9)][(r % 9)] > 0) {
	         r+=step;
	       } else {
	         int row = r / 9;
	         int col = r % 9;
	         // Emptied before drawing so the cell's stale value does not block its own checks.
	         this.board[row][col] = 0;
	         int chosen = pickCandidate(row, col);
	         if (chosen > 0) {
	           boolean ok = false;
	           while (!ok) {
	             if (chosen <= 0) {
	               break;
	             }
	             if ((canPlaceInRow(row, chosen)) && 
	               (canPlaceInColumn(col, chosen)) && 
	               (canPlaceInBox(row, col, chosen))) {
	               ok = true;
	             } else {
	               ok = false;
	             }
	             if (!ok)
	               chosen = pickCandidate(row, col);
	           }
	         }
	         if (chosen > 0) {
	           this.board[row][col] = chosen;
	           r++;
	           step = 1;
	         } else {
	           for (int i = 1; i <= 9; i++) {
	             this.candidates[row][col][i] = true;
	           }
	           r--;
	           step = -1;
	         }
	       }
	     }
	     count++;

	     for (r = 0; r <= 8; r++) {
	       for (c = 0; c <= 8; c++) {
	         // Any completion that differs from solution means the puzzle has a second answer.
	         if (this.solution[r][c] != this.board[r][c]) {
	           return false;
	         }
	       }
	     }
	   }
	   for (r = 0; r <= 8; r++) {
	     for (c = 0; c <= 8; c++) {
	       this.board[r][c] = original[r][c];
	     }
	   }
	   return true;
	 }
	
	

	/**
	 * True when val occurs nowhere in the row. Asking about 0 returns false whenever the row has
	 * an empty cell.
	 */
	public boolean canPlaceInRow(int row, int val)
	{
		for (int j = 0; j < this.rows; j++)
			if (val == this.board[row][j])
				return false;
		return true;
	}
	
	public boolean canPlaceInColumn(int col, int val)
	{
		for (int i = 0; i < this.cols; i++)
			if (val == this.board[i][col])
				return false;
		return true;
	}
	
	
	public boolean canPlaceInBox(int row, int col, int val)
	{
		int boxSize = 3;
		
		// Box bounds come from integer division; for example, row 5 gives rows 3 to 5.
		int startr = row / boxSize * boxSize;
		int endr = (row / boxSize + 1) * boxSize;
		int startc = col / boxSize * boxSize;
		int endc = (col / boxSize + 1) * boxSize;
		for (int r = startr; r < endr; r++)
			for (int c = startc; c < endc; c++)
				if (this.board[r][c] == val)
					return false;
		return true;
	}
	
	
	public void recordAction(int val, boolean candidate)
	{
		// The index is incremented before the write, so the first entry lands at 1.
		this.historyIndex += 1;
		// When the index reaches 200, entries 100 to 199 move to 0 to 99 and recording continues
		// at 100, so the newest 100 entries survive.
		if (this.historyIndex == 200) {
			for (int h = 0; h < 100; h++) {
				this.history[h][0] = this.history[(h + 100)][0];
				this.history[h][1] = this.history[(h + 100)][1];
				this.history[h][2] = this.history[(h + 100)][2];
				this.history[h][3] = this.history[(h + 100)][3];
				this.history[h][4] = this.history[(h + 100)][4];
			}
			this.historyIndex = 100;
		}
		
		if (!candidate) {
			this.history[this.historyIndex][0] = this.cursorRow;
			this.history[this.historyIndex][1] = this.cursorCol;
			this.history[this.historyIndex][2] = this.board[this.cursorRow][this.cursorCol];
			this.history[this.historyIndex][3] = val;
			this.history[this.historyIndex][4] = 0;
		} else {
			this.history[this.historyIndex][0] = this.cursorRow;
			this.history[this.historyIndex][1] = this.cursorCol;
			// Stores 1 when the candidate is off before the toggle, meaning the toggle turns it
			// on.
			if (!this.candidates[this.cursorRow][this.cursorCol][val]) {
				this.history[this.historyIndex][2] = 1;
			} else {
				this.history[this.historyIndex][2] = 0;
			}
			this.history[this.historyIndex][3] = val;
			this.history[this.historyIndex][4] = 1;
		}
		// A new entry discards anything that was available to redo.
		this.historyEnd = this.historyIndex;
	}
	
	public void undo()
	{
		int row = 0;
		
		int col = 0;
		if (this.historyIndex == 0) {
			return;
		}
		int curIn;
		for (curIn = this.historyIndex; curIn >= 0;) {
			row = this.history[curIn][0];
			col = this.history[curIn][1];
			int oldval = this.history[curIn][3];
			
			// Candidate toggles are flipped back and undo recurses with a 300 ms pause between
			// steps. One call therefore rolls back every toggle above the newest value entry, and
			// then that entry.
			if (this.history[curIn][4] == 1) {
				this.candidates[row][col][oldval] = (!this.candidates[row][col][oldval]);
				this.historyIndex -= 1;
				refreshView();
				pause(300);
				undo();
				return;
			}
			// Puts back the value the cell had before the recorded entry.
			this.board[row][col] = this.history[this.historyIndex][2];
			this.historyIndex -= 1;
			break;
		}
		if (this.historyIndex == 0) {
			return;
		}
		// Finds the newest remaining value entry and moves the cursor to its cell.
		for (curIn = this.historyIndex; curIn >= 0;) {
			if (this.history[curIn][4] == 0)
				break;
			curIn--;
		}
		
		if (curIn >= 0) {
			row = this.history[curIn][0];
			col = this.history[curIn][1];
			this.cursorRow = row;
			this.cursorCol = col;
		}
		if (this.marked[row][col]) {
			return;
		}
		
		// If the cursor cell is not marked but an older entry touches a marked cell, undo repeats.
		// Undo keeps stepping back until it reaches a marked cell's entry.
		for (curIn = this.historyIndex; curIn >= 0; curIn--) {
			row = this.history[curIn][0];
			col = this.history[curIn][1];
			
			if (this.marked[row][col]) {
				refreshView();
				pause(300);
				undo();
				break;
			}
		}
		
		checkWin();
		refreshView();
	}
	
	public void redo()
	{
		int row = 0;
		int col = 0;
		boolean restartLoop = false;
		if (this.historyEnd == this.historyIndex)
			return;
		// Candidate entries are re-toggled with recursion, as in undo.
		this.historyIndex += 1;
		for (int curIn = this.historyIndex; curIn <= this.historyEnd; curIn++)
		{
			row = this.history[curIn][0];
			col = this.history[curIn][1];
			int oldval = this.history[curIn][3];
			
			if (this.history[curIn][4] == 1) {
				this.candidates[row][col][oldval] = (!this.candidates[row][col][oldval]);
				refreshView();
				pause(300);
				redo();
				return;
			}
			this.board[row][col] = this.history[this.historyIndex][2];
			break;
		}
		
		this.cursorRow = row;
		this.cursorCol = col;
		
		// Writes the recorded digit and moves the cursor to that cell; the write at the line above
		// is then overwritten.
		this.board[row][col] = this.history[this.historyIndex][3];
		checkWin();
		if (this.marked[row][col])
			return;
		// Repeats until a later entry on a marked cell is reached.
		for (int curIn = this.historyIndex; curIn <= this.historyEnd; curIn++) {
			row = this.history[curIn][0];
			col = this.history[curIn][1];
			
			if (this.marked[row][col]) {
				refreshView();
				pause(300);
				redo();
				break;
			}
		}
		
	}
	
	
	public void giveHint()
	{
		// Only works on non-given cells. The hint is logged, so it can be undone, but hintCount
		// stays raised.
		if (this.revealed[this.cursorRow][this.cursorCol] == 0) {
			int val = this.solution[this.cursorRow][this.cursorCol];
			recordAction(val, false);
			this.board[this.cursorRow][this.cursorCol] = val;
			refreshView();
			this.hintCount += 1;
			checkWin();
		}
	}
	
	// Reveals the given cell and hides a random other filled, non-given cell instead.
	public void revealCell(int r, int c)
	{
		this.board[r][c] = this.solution[r][c];
		this.revealed[r][c] = this.solution[r][c];
		// Searches up to about 300 random cells for a filled, non-given one to blank, which keeps
		// the number of blanks unchanged.
		int tries = 0;
		int r0;
		int c0;
		do {
			tries++;
			r0 = Math.abs(random.nextInt() % 9);
			c0 = Math.abs(random.nextInt() % 9);
		} while (((this.board[r0][c0] == 0)
				|| (this.revealed[r0][c0] != 0)) && (tries <= 300));
		if (tries < 300) {
			this.board[r0][c0] = 0;
		}
	}
	
	
	public void clearSymmetricPair(int x, int y, int rw, int cx)
	{
		// All four corners of a rectangle are blank, and the solution digits match crosswise, so
		// those corners could swap digits; revealing one corner breaks that pattern. The second
		// check tests the transposed rectangle.
		if ((this.solution[cx][x] == this.solution[rw][y]) && 
			 (this.solution[cx][y] == this.solution[rw][x]) &&
			 (this.board[cx][x] == 0) && (this.board[cx][y] == 0) &&
			 (this.board[rw][x] == 0) && (this.board[rw][y] == 0)) {
			   revealCell(rw, y);
			 }
		
		if ((this.solution[x][cx] == this.solution[y][rw]) && 
			(this.solution[y][cx] == this.solution[x][rw]) &&
			(this.board[x][cx] == 0) && (this.board[y][cx] == 0) &&
			(this.board[x][rw] == 0) && (this.board[y][rw] == 0))
		{
		   revealCell(y, rw);
		}
	}
	
	private void refreshView() {
		view.refresh();
	}
	
	/**
	 * Sleeps the calling thread, so each undo or redo step holds up key handling for 300 ms.
	 */
	private void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds "DD-MM  HH:MM" with zero padding and two spaces. Calendar months start at 0, hence
	 * the increment.
	 */
	public static String currentTimeString() {
		StringBuffer time = new StringBuffer();
		Calendar c = Calendar.getInstance();
		Date curDate = new Date();
		c.setTime(curDate);
		int day = c.get(Calendar.DATE);
		int month = c.get(Calendar.MONTH);
		month++;
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		if (day < 10) {
			time.append("0");
		}
		time.append(day).append("-");
		if (month < 10) {
			time.append("0");
		}
		time.append(month).append("  ");
		if (hour < 10) {
			time.append("0");
		}
		time.append(hour).append(":");
		if (min < 10) {
			time.append("0");
		}
		time.append(min);
		
		return time.toString();
	}



	
}
