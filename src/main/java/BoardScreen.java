/*
 * Draws and drives a Sudoku board on a MIDP canvas. paint picks what to draw from the game
 * object's numeric state, key presses are translated and passed to the game's onKey, and the run
 * loop repaints once more than a second has passed since the last board paint so the timer
 * advances. Every pixel position comes from the values loadLayout reads from config, so it must
 * run before the board is drawn. Images load lazily into caches that releaseImages clears. Play
 * time is shared between startTime (set by run), elapsedTime (computed by drawTimer) and the
 * game's elapsedMillis (written back by setActive and stop).
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardScreen extends PausableCanvas
  implements Lifecycle, Runnable
{
  /**
   * Written by paint on the board path and read by the run loop; volatile so the loop sees paint's
   * latest write.
   */
  volatile long lastRepaintTime = 0L;
  int backgroundWidth;
  int backgroundHeight;

  /**
   * These layout values are pixels set by loadLayout and stay 0 until it runs.
   */
  int cellSize;
  int boardSize;
  int boardMarginTop;
  int memoCellSize;
  int memoBoxSize;
  int arrowOffset;
  /**
   * Label x positions line up with board columns 4, 1 and 7; see loadLayout.
   */
  int secondLabelX = 0;
  int firstLabelX = 0;
  int thirdLabelX = 0;
  int labelY = 0;
  int soundX = 0;
  int soundY = 0;
  int soundSize = 0;
  /**
   * Set when run starts and reset to -1 when its loop ends; drawTimer adds live time only while it
   * is not -1.
   */
  public long startTime = 0L;
  /**
   * Latest total computed by drawTimer; setActive and stop copy it into the game's elapsedMillis
   * and then zero it.
   */
  public long elapsedTime = 0L;
  /**
   * In state 6 the first right soft key sets this, so paint switches from the win screen to the
   * board; the next press goes to the back command.
   */
  boolean confirmPending = false;
  boolean unusedFlag = false;
  volatile boolean running = true;
  public SudokuGame state;
  public Thread timerThread;
  /**
   * Length 10 so a digit indexes its image directly; the drawing code here loads only digits 1 to
   * 9.
   */
  Image[] smallNumberImages = new Image[10];
  Image[] valueImages = new Image[10];
  Image[] noteImages = new Image[10];
  Image boardImage;
  Image genImage;
  Image winImage;
  Image menuImage;
  private Random random = new Random();
  private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private String tempText;
  private SuDoKuApp app;

  public BoardScreen(SuDoKuApp app)
  {
    this.app = app;

    try
    {
      // If construction throws, the exception is only printed and state stays null.
      this.state = new SudokuGame(this);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Loads each image once; the file name is the index plus a suffix, e.g. index 3 gives "3s.png".
   */
  private void loadSmallNumberImage(int index)
  {
    if (this.smallNumberImages[index] == null) {
      this.smallNumberImages[index] = MediaUtil.loadImage(new StringBuffer().append(index).append("s.png").toString());
    }
  }

  private void loadGenImage()
  {
    if (this.genImage == null)
      this.genImage = MediaUtil.loadImage("gen.png");
  }

  /**
   * Same lazy pattern as the small numbers, e.g. value 5 loads "5b.png".
   */
  private void loadValueImage(int index)
  {
    if (this.valueImages[index] == null)
      this.valueImages[index] = MediaUtil.loadImage(new StringBuffer().append(index).append("b.png").toString());
  }

  /**
   * Same lazy pattern, e.g. digit 7 loads "7.png".
   */
  private void loadNoteImage(int index)
  {
    if (this.noteImages[index] == null)
      this.noteImages[index] = MediaUtil.loadImage(new StringBuffer().append(index).append(".png").toString());
  }

  /**
   * Repaints only while this canvas is the current display; serviceRepaints waits until the
   * pending paint has finished.
   */
  public void refresh()
  {
    if (equals(this.app.display.getCurrent())) {
      repaint();
      serviceRepaints();
    }
  }

  /**
   * Polls every 10 ms and refreshes once more than 999 ms have passed since the last board paint.
   * Exceptions are swallowed so the loop keeps running until running turns false.
   */
  public void run()
  {
    this.startTime = System.currentTimeMillis();

    while (this.running) {
      try {
        if (System.currentTimeMillis() - this.lastRepaintTime > 999L)
          refresh();

        sleep(10);
      }
      catch (Exception e)
      {
      }
    }

    // -1 tells drawTimer to show only the stored elapsedMillis.
    this.startTime = -1L;
  }

  /**
   * On deactivation, saves the current elapsed time into the game so a later run resumes from it;
   * elapsedTime is cleared either way.
   */
  public void setActive(boolean active)
  {
    this.running = active;
    if (!active) {
      this.state.elapsedMillis = this.elapsedTime;
    }
    this.elapsedTime = 0L;
  }

  public void stop()
  {
    this.running = false;
    // Waits a second so the run loop, which checks running every 10 ms, can leave before the time
    // is saved.
    sleep(1000);
    this.state.elapsedMillis = this.elapsedTime;
    this.elapsedTime = 0L;
  }

  public void loadLayout()
  {
    backgroundWidth = SuDoKuApp.config.getInt("IMG_BG_W");
    backgroundHeight = SuDoKuApp.config.getInt("IMG_BG_H");
    cellSize = SuDoKuApp.config.getInt("BOARD_CELL_W_H");
    // Example: background width 240 and cell 24 give board 216 and left margin (240-216)/2 = 12,
    // so the three labels sit at x 36, 108 and 180.
    boardSize = cellSize * 9;
    boardMarginTop = SuDoKuApp.config.getInt("BOARD_MARGIN_TOP");
    memoCellSize = SuDoKuApp.config.getInt("MEMO_CELL_W_H");
    arrowOffset = SuDoKuApp.config.getInt("ARROW_OFF");
    memoBoxSize = (memoCellSize * 3);
    firstLabelX = (backgroundWidth - boardSize) / 2 + cellSize;
    secondLabelX = (backgroundWidth - boardSize) / 2 + 4 * cellSize;
    thirdLabelX = (backgroundWidth - boardSize) / 2 + 7 * cellSize;
    // Labels sit below the board: board height plus top margin plus one font height plus
    // STATUS_OFF.
    labelY = (boardSize + boardMarginTop + this.labelFont.getHeight() + SuDoKuApp.config.getInt("STATUS_OFF"));
    soundX = SuDoKuApp.config.getInt("SND_OFF_X");
    soundY = SuDoKuApp.config.getInt("SND_OFF_Y");
    soundSize = SuDoKuApp.config.getInt("SND_OFF_W");
  }

  public void paint(Graphics g) {
    System.out.println("paint Gameboard");

    // Checks go in order: pause screen, then the loading image, then the board.
    if (paused) {
      drawPauseScreen(g);
      return;
    }

    if (loading) {
      if (loadingImage != null) {
        int w = getWidth();
        int ht = getHeight();
        g.setColor(16777215);
        g.fillRect(0, 0, w, ht);
        g.drawImage(loadingImage, w / 2, ht / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      return;
    }

    // Set only after the pause and loading checks, on the path that draws the board.
    this.lastRepaintTime = System.currentTimeMillis();

    if (this.boardImage == null) {
      this.boardImage = MediaUtil.loadImage("board.png");
    }

    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    // Centers the board image; >> binds looser than -, so this is half the spare space, e.g.
    // screen 240 and image 230 give an offset of 5.
    g.translate(getWidth() - this.boardImage.getWidth() >> 1, getHeight() - this.boardImage.getHeight() >> 1);

    // States 0 and 2 to 7 draw something; any other value leaves only the black fill.
    switch (this.state.state) {
    case 0:
      drawBoardBase(g);
      break;
    case 2:
      drawBoardBase(g);
      g.setColor(32768);

      // Each paint in this state puts a random digit 1 to 9 in a random cell; Math.abs is needed
      // because nextInt can be negative and % keeps the sign.
      drawValueCell(Math.abs(this.random.nextInt() % 9), Math.abs(this.random.nextInt() % 9), Math.abs(this.random.nextInt() % 9) + 1, g);

      loadGenImage();
      // The overlay's top sits one pixel above the top of board row 3.
      g.drawImage(this.genImage, -1, this.boardMarginTop + 3 * this.cellSize - 1, Graphics.TOP | Graphics.LEFT);
      break;
    case 3:
      drawBoardBase(g);
      drawAllCells(g);
      drawCursor(g);
      drawTimer(g);

      break;
    case 4:
      drawBoardBase(g);
      drawAllCells(g);
      drawCursor(g);
      drawCellNotes(g);
      drawTimer(g);

      break;
    case 5:
      drawBoardBase(g);
      drawAllCells(g);
      g.setColor(32768);
      // Only the cursor cell's value gets the highlight color over the normal cells.
      if (this.state.board[this.state.cursorRow][this.state.cursorCol] != 0)
        drawValueCell(this.state.cursorRow, this.state.cursorCol, this.state.board[this.state.cursorRow][this.state.cursorCol], g);

      loadGenImage();
      g.drawImage(this.genImage, -1, this.boardMarginTop + 3 * this.cellSize - 1, Graphics.TOP | Graphics.LEFT);

      break;
    case 7:
      // This sound step runs on every paint while in state 7: with soundReload it plays "/win"
      // through playMidi and then player 0, otherwise it loops player 4.
      if (SuDoKuApp.musicEnabled) {
        if (SuDoKuApp.soundReload) {
          SuDoKuApp.playMidi("/win", 0);
          MediaUtil.playOnce(0);
        } else {
          MediaUtil.playLoop(4);
        }
      }
      drawBoardBase(g);
      drawAllCells(g);
      drawCursor(g);
      drawTimer(g);
      g.drawImage(MediaUtil.loadImage("congra.png"), 12, this.boardMarginTop + 3 * this.cellSize - 1, Graphics.TOP | Graphics.LEFT);
      break;

    case 6:
      // The win screen shows until confirmPending is set; after that the board is redrawn with
      // drawWinBoard.
      if (!this.confirmPending) {
        drawWinScreen(g);
        return;
      }

      drawWinBoard(g);
      break;
    default:
      break;
    }
  }

  public synchronized void keyPressed(int keyCode)
  {
    // map the soft keys to internal key codes
    if (MediaUtil.softKeyMapped) {
      if (keyCode == -MediaUtil.leftSoftKey) keyCode = -10006;
      if (keyCode == -MediaUtil.rightSoftKey) keyCode = -10007;
    }

    if (keyCode == MediaUtil.leftSoftKey) keyCode = -10006;
    if (keyCode == MediaUtil.rightSoftKey) keyCode = -10007;

    // A key accepted after keyDelay has passed records the time; inside the delay only soft keys
    // are dropped, and other keys go on without updating lastKeyTime.
    if (SuDoKuApp.lastKeyTime + SuDoKuApp.keyDelay < System.currentTimeMillis())
      SuDoKuApp.lastKeyTime = System.currentTimeMillis();
    else if ((keyCode == -10006) || (keyCode == -10007)) {
      return;
    }

    // While paused, every key goes only to resumeOnKey.
    if (paused) {
      resumeOnKey(keyCode);
      return;
    }

    switch (keyCode) {
    case -10007:
      if ((this.state.state == 6) && (!this.confirmPending)) {
        this.confirmPending = true;
        refresh();
      } else {
        this.app.commandAction(this.app.backCommand, this);
      }break;
    case -10006:
      this.app.commandAction(this.app.selectCommand, this);
      break;
    default:
      // In state 6 only the soft keys do anything.
      if (this.state.state != 6)
        handleKey(keyCode);
    }
    System.gc();
  }

  /**
   * Keys other than digits, star and pound are mapped through getGameAction to -1 to -5 for up,
   * down, left, right and fire; codes that match no case below do nothing.
   */
  public void handleKey(int keyCode)
  {
    if (((keyCode < KEY_NUM0) || (keyCode > KEY_NUM9)) && (keyCode != KEY_STAR) && 
      (keyCode != KEY_POUND)) {
      int gameAction = getGameAction(keyCode);

      if (gameAction == UP) keyCode = -1;
      if (gameAction == DOWN) keyCode = -2;
      if (gameAction == LEFT) keyCode = -3;
      if (gameAction == RIGHT) keyCode = -4;
      if (gameAction == FIRE) keyCode = -5;
    }

    // Saved before onKey so a rise in errorCount picks the error sound (kind 3) over the move
    // sound; no sound plays once the game reaches state 6.
    int previousErrors = this.state.errorCount;

    switch (keyCode) {
    case KEY_NUM0:
    case KEY_NUM1:
    case KEY_NUM2:
    case KEY_NUM3:
    case KEY_NUM4:
    case KEY_NUM5:
    case KEY_NUM6:
    case KEY_NUM7:
    case KEY_NUM8:
    case KEY_NUM9:
    case KEY_POUND:
    case KEY_STAR:
    case -5:
    case -4:
    case -3:
    case -2:
    case -1:
      this.state.onKey(keyCode);
      if (this.state.state != 6) {
        if (this.state.errorCount > previousErrors)
          playFeedback(3);
        else
          playFeedback(MediaUtil.MOVE_MIDI);
      }
      break;
    }
  }

  /**
   * Both players are stopped first so sounds never overlap; an error with soundReload plays
   * "/wrong" through playMidi, and any other kind loops its own player.
   */
  private void playFeedback(int kind)
  {
    if (SuDoKuApp.musicEnabled) {
      MediaUtil.stopPlayer(MediaUtil.MOVE_MIDI);
      MediaUtil.stopPlayer(3);
      if ((kind == 3) && SuDoKuApp.soundReload) {
        SuDoKuApp.playMidi("/wrong", 0);
        MediaUtil.playOnce(0);
      } else {
        MediaUtil.playLoop(kind);
      }
    }
  }

  /**
   * Draws the board image, then the hint count at the first label and the error count at the
   * second, in the color set here.
   */
  public void drawBoardBase(Graphics g)
  {
    if (this.boardImage == null) {
      this.boardImage = MediaUtil.loadImage("board.png");
    }

    g.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setFont(this.labelFont);
    g.setColor(16711680);
    g.drawString(String.valueOf(this.state.hintCount), this.firstLabelX, this.labelY, Graphics.TOP | Graphics.LEFT);
    g.drawString(String.valueOf(this.state.errorCount), this.secondLabelX, this.labelY, Graphics.TOP | Graphics.LEFT);

    // With music off, two diagonal lines one pixel apart cross the soundSize square at soundX,
    // soundY.
    if (!SuDoKuApp.musicEnabled) {
      g.drawLine(this.soundX, this.soundY, this.soundX + this.soundSize, this.soundY + this.soundSize);
      g.drawLine(this.soundX, this.soundY + 1, this.soundX + this.soundSize, this.soundY + this.soundSize + 1);
    }
  }

  /**
   * Returns early when the cursor cell holds a value that is valid or revealed, so the note box
   * appears for empty cells and for unrevealed invalid values.
   */
  public void drawCellNotes(Graphics g)
  {
    if ((this.state.board[this.state.cursorRow][this.state.cursorCol] != 0) && (
      (this.state.valid[this.state.cursorRow][this.state.cursorCol]) || (this.state.revealed[this.state.cursorRow][this.state.cursorCol] != 0))) {
      return;
    }

    int resultBoxX = 0;
    int resultBoxY = 0;
    int partialX = 0;
    int partialY = 0;

    int lineX1 = 0;
    int lineY1 = 0;
    int lineX2 = 0;
    int lineY2 = 0;
    int boxX = 0;
    int boxY = 0;

    // The box is centered three cells away: columns 0 to 4 put it to the right (col+3), columns 5
    // to 8 to the left (col-3), e.g. column 6 centers it on column 3; rows work the same way
    // vertically.
    switch (this.state.cursorCol) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
      resultBoxX = this.state.cursorCol + 3;
      lineX1 = (backgroundWidth - boardSize) / 2 + cellSize * this.state.cursorCol + cellSize;
      lineX2 = (backgroundWidth - boardSize) / 2 + resultBoxX * cellSize - (memoBoxSize - cellSize) / 2;
      break;
    case 5:
    case 6:
    case 7:
    case 8:
      resultBoxX = this.state.cursorCol - 3;
      lineX1 = (backgroundWidth - boardSize) / 2 + cellSize * this.state.cursorCol - 2;
      lineX2 = (backgroundWidth - boardSize) / 2 + resultBoxX * cellSize - (memoBoxSize - cellSize) / 2 + memoBoxSize;
    }

    switch (this.state.cursorRow) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
      resultBoxY = this.state.cursorRow + 3;
      lineY1 = boardMarginTop + cellSize * this.state.cursorRow + cellSize + 1 - arrowOffset;
      lineY2 = boardMarginTop + resultBoxY * cellSize - (memoBoxSize - cellSize) / 2;
      break;
    case 5:
    case 6:
    case 7:
    case 8:
      resultBoxY = this.state.cursorRow - 3;
      lineY1 = boardMarginTop + cellSize * this.state.cursorRow - arrowOffset;
      lineY2 = boardMarginTop + resultBoxY * cellSize - (memoBoxSize - cellSize) / 2 + memoBoxSize - 1;
    }

    // Centers the three-by-three box on the target cell: cell 24 and memo cell 16 give box 48,
    // shifted back (48-24)/2 = 12 pixels.
    boxX = (backgroundWidth - boardSize) / 2 + resultBoxX * cellSize - (memoBoxSize - cellSize) / 2;
    boxY = boardMarginTop + resultBoxY * cellSize - (memoBoxSize - cellSize) / 2;

    g.setColor(15461592);
    g.fillRect(boxX, boxY, memoBoxSize, memoBoxSize);
    g.setColor(32768);
    g.drawRect(boxX, boxY, memoBoxSize, memoBoxSize);
    // These two rectangles draw the middle column and middle row, which split the box into a 3x3
    // grid.
    g.drawRect(boxX + memoCellSize, boxY, memoCellSize, memoBoxSize);
    g.drawRect(boxX, boxY + memoCellSize, memoBoxSize, memoCellSize);

    g.setColor(32768);
    // Joins the cursor cell's edge to the box's near edge.
    g.drawLine(lineX1, lineY1, lineX2, lineY2);

    // Digit n sits at grid row (n-1)/3 and column (n-1)%3; the fill behind it shows whether it is
    // a candidate for the cursor cell.
    for (int row = 0; row <= 2; row++) {
      for (int col = 0; col <= 2; col++) {
        loadNoteImage(row * 3 + col + 1);
        partialX = boxX + memoCellSize * col + (memoCellSize - this.noteImages[(row * 3 + col + 1)].getWidth()) / 2;
        partialY = boxY + memoCellSize * row + (memoCellSize - this.noteImages[(row * 3 + col + 1)].getHeight()) / 2;

        if (this.state.candidates[this.state.cursorRow][this.state.cursorCol][(row * 3 + col + 1)])
          g.setColor(8388736);
        else {
          g.setColor(10526975);
        }

        g.fillRect(partialX, partialY, this.noteImages[(row * 3 + col + 1)].getWidth(), this.noteImages[(row * 3 + col + 1)].getHeight());
        g.drawImage(this.noteImages[(row * 3 + col + 1)], partialX, partialY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Draws only the digits marked as candidates; the spare space in the cell is split into four
   * equal gaps, e.g. cell 24 and image 6 give (24-18)/4 = 1 pixel.
   */
  public void drawEmptyCellNotes(Graphics g, int row, int col) {
    for (int i = 0; i <= 2; i++) {
      for (int j = 0; j <= 2; j++) {
        loadSmallNumberImage(i * 3 + j + 1);
        int xGap = (cellSize - 3 * this.smallNumberImages[(i * 3 + j + 1)].getWidth()) / 4;
        int yGap = (cellSize - 3 * this.smallNumberImages[(i * 3 + j + 1)].getHeight()) / 4;
        if (this.state.candidates[row][col][(i * 3 + j + 1)]) {
          int partialX = (backgroundWidth - boardSize) / 2 + col * cellSize + xGap * (j + 1) + this.smallNumberImages[(i * 3 + j + 1)].getWidth() * j;
          int partialY = boardMarginTop + row * cellSize + yGap * (i + 1) + this.smallNumberImages[(i * 3 + j + 1)].getWidth() * i;
          if ((col == 0) || (col == 3) || (col == 6) || (col == 1) || (col == 7)) {
            partialX++;
          }
          if ((row == 0) || (row == 1) || (row == 3) || (row == 4) || (row == 6) || (row == 7)) {
            partialY++;
          }
          g.drawImage(this.smallNumberImages[(i * 3 + j + 1)], partialX, partialY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  /**
   * Color order is revealed, then marked, then invalid, then the default; drawValueCell fills that
   * color behind the digit, and empty cells show their candidates.
   */
  public void drawAllCells(Graphics g) {
    g.setColor(32768);
    for (int row = 0; row < this.state.rows; row++)
      for (int col = 0; col < this.state.cols; col++)
        if (this.state.board[row][col] != 0) {
          g.setColor(32768);
          if (this.state.revealed[row][col] != 0)
            g.setColor(4010712);
          else if (this.state.marked[row][col])
            g.setColor(8388636);
          else if (!this.state.valid[row][col]) {
            g.setColor(14090240);
          }
          drawValueCell(row, col, this.state.board[row][col], g);
        }
        else
          drawEmptyCellNotes(g, row, col);
  }

  /**
   * Centers the digit image in its cell over a rectangle in the current color that extends
   * outlineWidth on every side, e.g. outline 1 and a 10x12 image give a 12x14 fill.
   */
  public void drawValueCell(int row, int col, int value, Graphics g)
  {
    loadValueImage(value);

    int width = this.valueImages[value].getWidth();
    int height = this.valueImages[value].getHeight();
    int partialX = (backgroundWidth - boardSize) / 2 + col * cellSize + (cellSize - width) / 2;
    int partialY = boardMarginTop + row * cellSize + (cellSize - height) / 2;

    g.fillRect(partialX + -SuDoKuApp.outlineWidth, partialY + -SuDoKuApp.outlineWidth, width + (SuDoKuApp.outlineWidth << 1), height + (SuDoKuApp.outlineWidth << 1));
    g.drawImage(this.valueImages[value], partialX, partialY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Redraws the cursor cell with the same color rules as drawAllCells, then draws two nested
   * frames inset 2 pixels with sides cellSize-6 and cellSize-4.
   */
  public void drawCursor(Graphics g) {
    int cursorCol = this.state.cursorCol;
    int cursorRow = this.state.cursorRow;
    int cursorPartialWidth = 0;
    int cursorPartialHeight = 0;

    g.setColor(32776);
    // The cell itself is drawn only when the row is inside the board; the frame is drawn in any
    // case.
    if (cursorRow < this.state.rows) {
      g.setColor(32768);
      if (this.state.revealed[cursorRow][cursorCol] != 0)
        g.setColor(4010712);
      else if (this.state.marked[cursorRow][cursorCol])
        g.setColor(8388636);
      else if (!this.state.valid[cursorRow][cursorCol]) {
        g.setColor(14090240);
      }
      int value = this.state.board[cursorRow][cursorCol];

      if (this.state.board[cursorRow][cursorCol] != 0)
        drawValueCell(cursorRow, cursorCol, value, g);
      else {
        drawEmptyCellNotes(g, cursorRow, cursorCol);
      }
    }

    int cursorX = (backgroundWidth - boardSize) / 2 + cursorCol * cellSize + 2;
    int cursorY = boardMarginTop + cursorRow * cellSize + 2;

    cursorPartialWidth = cellSize - 6;
    cursorPartialHeight = cellSize - 6;
    g.setColor(32776);
    g.drawRect(cursorX, cursorY, cursorPartialWidth, cursorPartialHeight);
    g.drawRect(cursorX - 1, cursorY - 1, cursorPartialWidth + 2, cursorPartialHeight + 2);
  }

  /**
   * Gives mm:ss with a leading zero under 10; minutes do not wrap at 60, e.g. 65000 ms gives
   * "01:05" and 3725000 ms gives "62:05".
   */
  static String formatTime(long time)
  {
    String result = "";
    String partialResult = "";

    long secs = time / 1000L % 60L;
    long mins = time / 1000L / 60L;

    if (mins < 10L)
      result = new StringBuffer().append(partialResult).append("0").append(mins).append(":").toString();
    else {
      result = new StringBuffer().append(partialResult).append(mins).append(":").toString();
    }

    if (secs < 10L)
      partialResult = new StringBuffer().append(result).append("0").append(secs).toString();
    else {
      partialResult = new StringBuffer().append(result).append(secs).toString();
    }
    return partialResult;
  }

  private void drawTimer(Graphics g) {
    String timeString = "";

    // Live time is now minus startTime plus the stored time; once run has ended (startTime -1)
    // only the stored time is shown.
    if (this.startTime != -1L)
      this.elapsedTime = (System.currentTimeMillis() - this.startTime + this.state.elapsedMillis);
    else {
      this.elapsedTime = this.state.elapsedMillis;
    }
    timeString = formatTime(this.elapsedTime);

    g.setFont(this.labelFont);
    g.setColor(0);
    g.drawString(timeString, this.thirdLabelX, this.labelY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * An interrupt is printed and the sleep just ends early.
   */
  private void sleep(int millis) {
    try {
      Thread.sleep(millis);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Drops every cached image first and then loads the win and menu images; back.png is loaded on
   * each call without caching. Draw order is menu, back, then win on top.
   */
  public void drawWinScreen(Graphics g)
  {
    releaseImages();

    if (winImage == null) winImage = MediaUtil.loadImage("win.png");
    if (menuImage == null) menuImage = MediaUtil.loadImage("menu.png");

    g.translate(0, 0);

    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.translate(getWidth() - winImage.getWidth() >> 1, getHeight() - winImage.getHeight() >> 1);

    g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.drawImage(MediaUtil.loadImage("back.png"), getWidth(), winImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    g.drawImage(winImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    g.setFont(this.labelFont);

    g.setColor(0);

    // Text positions come from config: errors and time share Y_WIN, hints sit at Y1_WIN, score at
    // Y2_WIN.
    int x = SuDoKuApp.config.getInt("X_WIN");
    int y = SuDoKuApp.config.getInt("Y_WIN");
    this.tempText = String.valueOf(this.state.errorCount);
    g.drawString(this.tempText, x, y, Graphics.TOP | Graphics.LEFT);

    x = SuDoKuApp.config.getInt("X1_WIN");
    y = SuDoKuApp.config.getInt("Y_WIN");
    this.tempText = formatTime(this.state.elapsedMillis);
    g.drawString(this.tempText, x, y, Graphics.TOP | Graphics.LEFT);

    x = SuDoKuApp.config.getInt("X_WIN");
    y = SuDoKuApp.config.getInt("Y1_WIN");
    this.tempText = String.valueOf(this.state.hintCount);
    g.drawString(this.tempText, x, y, Graphics.TOP | Graphics.LEFT);

    x = SuDoKuApp.config.getInt("X0_WIN");
    y = SuDoKuApp.config.getInt("Y2_WIN");
    this.tempText = SuDoKuApp.config.getValue("13");
    this.tempText = new StringBuffer().append(this.tempText).append(" ").append(String.valueOf(this.state.score)).toString();
    g.drawString(this.tempText, x, y, Graphics.TOP | Graphics.LEFT);

    // The level line is drawn only when currentLevel is not UNSET.
    if (this.app.currentLevel != ChecksumReader.UNSET) {
      y = SuDoKuApp.config.getInt("Y3_WIN");
      this.tempText = SuDoKuApp.config.getValue("33");
      this.tempText = new StringBuffer().append(this.tempText).append(" ").append(String.valueOf(this.app.currentLevel)).toString();
      g.drawString(this.tempText, x, y, Graphics.TOP | Graphics.LEFT);
    }

    g.translate(0, 0);
  }

  /**
   * Fresh arrays make the lazy loaders read every image again on their next use.
   */
  public void releaseImages()
  {
    this.boardImage = null;
    this.smallNumberImages = new Image[10];
    this.valueImages = new Image[10];
    this.noteImages = new Image[10];
    this.winImage = null;
    this.menuImage = null;
    this.genImage = null;
    System.gc();
  }

  /**
   * Frees the win and menu images before drawing the board again; the other caches reload lazily
   * as the board is drawn.
   */
  public void drawWinBoard(Graphics g)
  {
    System.out.println("showWinBoard 1");
    this.menuImage = null;
    this.winImage = null;

    System.out.println("showWinBoard 2");
    System.gc();
    System.out.println("showWinBoard 3");
    drawBoardBase(g);
    drawAllCells(g);
    drawCursor(g);
    drawTimer(g);

    System.out.println("showWinBoard 4");
  }
}
