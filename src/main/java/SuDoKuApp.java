/*
 * Runs a Sudoku game as a MIDlet. startApp shows logo and splash images, loads sounds, saved
 * settings and three property files, and builds the board screen before any menu. User input
 * arrives through commandAction, which routes each soft-key command by the current screen to
 * menus, the confirmation dialog or the board. Screen changes go through fadeOutTo or
 * showCanvasNow: these set startupStage and currentCanvas, then start a thread that runs run() to
 * display the canvas and, for fades, shrink its clip inset. Progress is kept in three record
 * stores: "settings" (five ints), "savegame" (a long, an int and a 2150-byte snapshot) and
 * "highscore" (one name and score per record). dismissScreen drops images and nulls most screen
 * fields, so the show methods rebuild those screens lazily on next use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class SuDoKuApp extends MIDlet implements CommandListener, Runnable {
	public static long lastKeyTime = 0;
	public static long keyDelay = 300;
	/**
	 * Taken from the NUM_FILL property in startApp.
	 */
	public static int numFill = 0;
	/**
	 * Set by any non-empty NO_PAUSE_ON_HIDE value; the property's content is not read.
	 */
	public static boolean noPauseOnHide = false;
	/**
	 * When set, turning music on replays "/wrong" in slot 3 instead of looping the select slot,
	 * and Back on a board in state 6 stops and releases all music first.
	 */
	public static boolean soundReload = false;
	/**
	 * When set, run() shows a screen at once instead of animating clipInset down from half the
	 * canvas height.
	 */
	public static boolean noFade = false;
	public static int outlineWidth = 1;
	/**
	 * Chooses the branch in run(): 0 starts a new game on the board, 2 shows currentCanvas without
	 * a fade, any other value (fadeOutTo uses 1) runs the fade or the noFade path.
	 */
	private int startupStage = 0;
	private boolean started = false;
	/**
	 * Written by the event thread in fadeOutTo and showCanvasNow and read by the thread running
	 * run(); volatile so that thread sees the newest target, which the fade loop relies on to
	 * notice a switch.
	 */
	private volatile PausableCanvas currentCanvas;
	private HelpScreen menu;
	private MenuCanvas mainMenu;
	private MenuCanvas difficultyMenu;
	private MenuCanvas optionsMenu;
	private HelpScreen aboutMenu;
	private HelpScreen instructionsMenu;
	private HelpScreen highScoreMenu;
	private InfoScreen dialog;
	private BoardScreen game;
	/**
	 * Thread that runs the stage-0 new-game start; startNewGame waits for a previous one to end,
	 * and Back on the board treats a live worker as an unfinished start and clears hasSave.
	 */
	private Thread worker;
	/**
	 * Set in the constructor so static playMidi can reach getClass() to open resources; cleared by
	 * quitGame.
	 */
	static SuDoKuApp instance;
	public Image imageOff;
	public Image imageOn;
	public Image menuBackground;
	public Image cursorImage;
	public Image selectionImage;
	public Image menuIcon;
	/**
	 * Index chosen in the difficulty menu (0 to 2, default 1); copied into game.state.difficulty
	 * when a new game starts and stored in the settings record.
	 */
	public int difficultyLevel;
	/**
	 * Comes from the settings record, or from /c.dat through ChecksumReader when no record exists;
	 * each new game lowers it by one unless it equals ChecksumReader.UNSET, and at 0 main-menu
	 * item 1 is disabled.
	 */
	public int currentLevel;
	public int savedLevel;
	private int pendingFlag;
	public long lastTime;
	public long lastScore;
	public static boolean musicEnabled = true;
	/**
	 * True when a game can be continued; enables main-menu item 0, makes startNewGame ask for
	 * confirmation, and makes saveSettings write the game snapshot.
	 */
	public boolean hasSave;
	public boolean settingsLoaded;
	public boolean pendingRedraw;
	public boolean transitioning;
	public boolean levelDialogShown;
	/**
	 * Fifth int of the settings record; saveSettings writes 1 there only after writing a snapshot,
	 * and startApp loads "savegame" record 1 only when it is 1.
	 */
	public int resumeMode;
	/**
	 * Parallel to highScoreScores: index i of both vectors is one entry, kept in descending score
	 * order and capped at five by addHighScore.
	 */
	private Vector highScoreNames;
	private Vector highScoreScores;
	public Command backCommand;
	public Command okCommand;
	public Command selectCommand;
	/**
	 * Filled from three resources in startApp; menu and dialog text is looked up by keys such as
	 * "0" to "10" and "18" to "35".
	 */
	static PropertyFile config;
	public Display display;

	public SuDoKuApp() {
		// These are defaults only: startApp calls loadSettings, which resets difficultyLevel,
		// currentLevel and hasSave before reading the stored record.
		this.difficultyLevel = 1;
		this.currentLevel = 0;
		this.savedLevel = 0;
		this.pendingFlag = 0;
		this.lastTime = 0;
		this.hasSave = true;
		this.settingsLoaded = false;
		this.pendingRedraw = false;
		this.transitioning = false;
		this.levelDialogShown = false;
		this.resumeMode = 0;
		this.instance = this;
	}

	public void run() {
		// Stage 0: show the board with its loading flag set for 500 ms, force a paint, then start
		// a fresh puzzle and the board's timer thread.
		if (this.startupStage == 0) {
			this.currentCanvas = this.game;
			this.currentCanvas.loading = true;
			this.showScreen(this.currentCanvas);
			pause(500);
			this.currentCanvas.loading = false;
			this.currentCanvas.repaint();
			this.currentCanvas.serviceRepaints();
			// newGame runs only after the loading frame has been painted, so the board is on
			// screen before the puzzle is built.
			this.game.state.newGame();
			this.game.running = true;
			this.game.timerThread = new Thread(this.game);
			this.game.timerThread.start();
		} else if (this.startupStage == 2) {
			this.currentCanvas.loading = true;
			this.showScreen(this.currentCanvas);
			pause(500);
			this.currentCanvas.loading = false;
			this.currentCanvas.repaint();
			this.currentCanvas.serviceRepaints();
		} else if (!noFade) {
			// While transitioning is true, commandAction ignores every command and fadeOutTo
			// starts nothing.
			this.transitioning = true;
			int savedId = this.currentCanvas.hashCode();
			int insetStep = this.currentCanvas.getHeight() / 2;
			this.currentCanvas.clipInset = insetStep;
			this.currentCanvas.loading = true;
			this.showScreen(this.currentCanvas);
			pause(500);
			this.currentCanvas.loading = false;
			this.currentCanvas.repaint();
			this.currentCanvas.serviceRepaints();
			for (int i = insetStep - 1; i >= 0; i -= 10) {
				this.currentCanvas.clipInset = i;
				this.currentCanvas.repaint();
				this.currentCanvas.serviceRepaints();
				pause(20);
				// A changed hash code means another transition has replaced currentCanvas, so this
				// animation stops at once and leaves the rest to the newer thread.
				if (savedId != this.currentCanvas.hashCode()) {
					return;
				}
			}
			this.currentCanvas.clipInset = 0;
			this.currentCanvas.repaint();
			this.currentCanvas.serviceRepaints();
			this.transitioning = false;
		} else {
			this.transitioning = true;
			this.showScreen(this.currentCanvas);
			this.currentCanvas.loading = false;
			this.currentCanvas.repaint();
			this.currentCanvas.serviceRepaints();
			this.transitioning = false;
		}
	}

	protected void destroyApp(boolean unconditional) {
		// Music is stopped before the record stores are written; saveSettings also writes the game
		// snapshot when hasSave is true.
		MediaUtil.stopPlayer(MediaUtil.BACKGROUND);
		MediaUtil.stopPlayer(4);
		this.saveSettings();
		this.saveHighScores();
	}

	protected void startApp() throws MIDletStateChangeException {
		// The MIDP runtime may call startApp again after pauseApp, so set-up runs only on the
		// first call.
		if (this.started) {
			return;
		}
		this.started = true;
		final PausableCanvas logoCanvas = new PausableCanvas();
		logoCanvas.suspended = true;
		logoCanvas.bgColor = 16777215;
		logoCanvas.setMainImage(MediaUtil.loadImage("logo.png"));
		this.showScreen(logoCanvas);
		try {
			Thread.sleep(2500L);
		} catch (Exception e2) {
		}
		// Five player slots are set up; the four sound effects are loaded into them before the
		// settings are read.
		MediaUtil.initPlayers(5);
		playMidi("/select", MediaUtil.SELECT_MIDI);
		playMidi("/move", MediaUtil.MOVE_MIDI);
		playMidi("/wrong", 3);
		playMidi("/win", 4);
		// Settings must be loaded before the board is built, because resumeMode decides below
		// whether the saved game is restored into it.
		this.loadSettings();
		final PausableCanvas splashCanvas = new PausableCanvas();
		splashCanvas.suspended = true;
		splashCanvas.setMainImage(MediaUtil.loadImage("splash.png"));
		this.showScreen(splashCanvas);
		final boolean musicWasEnabled = musicEnabled;
		try {
			Thread.sleep(500L);
		} catch (Exception e3) {
		}
		this.config = new PropertyFile();
		// A failure to read any of the three property files ends the MIDlet through quitGame.
		try {
			this.config.load("properties");
			this.config.load("port.properties");
			this.config.load("SudokuApp.properties");
		} catch (IOException e4) {
			e4.printStackTrace();
			this.quitGame();
		}
		// Each property takes effect only when its value is non-empty; the three flag properties
		// below are switched on by any non-empty value.
		if (this.config.getValue("LEFT_SOFTKEY").length() > 0) {
			MediaUtil.leftSoftKey = this.config.getInt("LEFT_SOFTKEY");
		}
		if (this.config.getValue("RIGHT_SOFTKEY").length() > 0) {
			MediaUtil.rightSoftKey = this.config.getInt("RIGHT_SOFTKEY");
		}
		if (this.config.getValue("FLIP_MINUS_SOFTKEY").length() > 0) {
			MediaUtil.softKeyMapped = true;
		}
		if (this.config.getValue("NUM_FILL").length() > 0) {
			this.numFill = this.config.getInt("NUM_FILL");
		}
		if (this.config.getValue("NO_PAUSE_ON_HIDE").length() > 0) {
			this.noPauseOnHide = true;
		}
		if (this.config.getValue("SOUND_RELOAD").length() > 0) {
			this.soundReload = true;
		}
		if (this.config.getValue("NO_FADE").length() > 0) {
			this.noFade = true;
		}
		this.selectCommand = new Command("", Command.BACK, 1);
		this.backCommand = new Command("", Command.BACK, 1);
		this.okCommand = new Command("", Command.OK, 1);
		// The board must exist before loadGame, which writes straight into game.state.
		this.game = new BoardScreen(this);
		this.addCommands(this.game, this.okCommand, this.backCommand);
		this.game.loadLayout();
		this.game.running = false;
		if (this.resumeMode == 1) {
			this.loadGame(1);
		}
		this.loadHighScores();
		// A board left in state 6 while currentLevel is 0 opens the screen built by showPauseMenu
		// instead of the main menu; Back there quits.
		if (this.currentLevel == 0 && this.game.state.state == 6) {
			this.showPauseMenu();
		} else {
			this.showMainMenu();
		}
		// The shared background reference is dropped and a collection requested; the show methods
		// reload menu.png when they find it null.
		this.menuBackground = null;
		System.gc();
	}

	/**
	 * Appends ".mid" to the name, so "/select" opens the resource "/select.mid"; with sound off,
	 * null is passed to the slot instead of a stream.
	 */
	public static void playMidi(final String name, final int slot) {
		if (MediaUtil.soundEnabled) {
			MediaUtil.playMidi(SuDoKuApp.instance.getClass().getResourceAsStream(
					name + ".mid"), slot);
		} else {
			MediaUtil.playMidi(null, slot);
		}
	}

	private void showPauseMenu() {
		// Built once and kept, because dismissScreen has no branch that nulls this screen.
		if (this.menu == null) {
			(this.menu = new HelpScreen(this)).setMainImage(MediaUtil.loadImage("menu.png"));
			this.menu.setIconImage(MediaUtil.loadImage("exit.png"));
			this.menu.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			this.menu.wrapText(this.config.getValue("32"));
			this.addCommands(this.menu, this.okCommand, this.backCommand);
		}
		this.menu.suspended = false;
		this.showScreen(this.menu);
	}

	private void showMainMenu() {
		// Built once: the initial selection is item 1 when levels remain, otherwise item 2, and
		// the six labels come from keys "0" to "5".
		if (this.mainMenu == null) {
			(this.mainMenu = new MenuCanvas(this)).setIconImage(this.menuIcon);
			this.mainMenu.setButtonImage(this.cursorImage);
			this.mainMenu.setItemCount(6);
			if (this.currentLevel != 0) {
				this.mainMenu.setSelected(1);
			} else {
				this.mainMenu.setSelected(2);
			}
			this.addCommands(this.mainMenu, this.okCommand, this.backCommand);
			for (int i = 0; i < 6; ++i) {
				this.mainMenu.addItem(i, this.config.getValue(String.valueOf(i)));
			}
		}
		// The title image is set on every show because dismissScreen clears it whenever the main
		// menu is left.
		this.mainMenu.setTitleImage(MediaUtil.loadImage("menu_m.png"));
		if (musicEnabled) {
			// All players are stopped before "/main" is loaded into the background slot and
			// looped, so only one tune plays.
			MediaUtil.stopAll();
			playMidi("/main", MediaUtil.BACKGROUND);
			MediaUtil.playLoop(MediaUtil.BACKGROUND);
		} else {
			MediaUtil.stopPlayer(MediaUtil.BACKGROUND);
			MediaUtil.stopPlayer(4);
		}
		this.updateMainMenuItems();
		this.mainMenu.suspended = false;
		this.fadeOutTo(this.mainMenu);
	}

	/**
	 * Has three outcomes: with hasSave true, it shows the overwrite dialog (level 1); without a
	 * save and with a level set, it shows the level dialog (level 4) once; otherwise it resets the
	 * board and starts the stage-0 worker.
	 */
	public void startNewGame() {
		this.game.suspended = false;
		// The level-1 dialog's OK sets hasSave to false and calls this method again, which then
		// takes this branch.
		if (!this.hasSave) {
			if (this.currentLevel != ChecksumReader.UNSET && !this.levelDialogShown) {
				if (this.dialog == null) {
					this.dialog = new InfoScreen(this);
					if (this.menuBackground == null) {
						this.menuBackground = MediaUtil.loadImage("menu.png");
					}
					this.dialog.setMainImage(this.menuBackground);
					this.dialog.setButtonImage(MediaUtil.loadImage("ok.png"));
					this.addCommands(this.dialog, this.okCommand, this.backCommand);
				}
				this.dialog.setIconImage(null);
				this.dialog.setLevel(4);
				// The level dialog shows currentLevel - 1, the value the level will have once the
				// game starts; with currentLevel 5 it reads key "34", then 4, then key "35".
				this.dialog.wrapText(String.valueOf(this.config.getValue("34")) + " "
						+ (this.currentLevel - 1) + " " + this.config.getValue("35"));
				// Marks the dialog as shown so that its OK, which calls this method again, falls
				// through to the start branch instead of showing the dialog twice.
				this.levelDialogShown = true;
				this.fadeOutTo(this.dialog);
			} else {
				this.levelDialogShown = false;
				if (this.currentLevel != ChecksumReader.UNSET) {
					--this.currentLevel;
				}
				// hasSave is set before the worker starts, so a save made during loading already
				// counts as a game; Back while the worker is alive clears it again.
				this.hasSave = true;
				this.game.running = false;
				this.game.startTime = -1L;
				this.game.elapsedTime = 0L;
				this.game.state.elapsedMillis = 0L;
				this.game.confirmPending = false;
				this.game.state.state = 0;
				this.game.state.difficulty = this.difficultyLevel;
				this.savedLevel = this.currentLevel;
				// Waits for any earlier start thread to end so two run() calls never share
				// startupStage and currentCanvas.
				while (this.worker != null && this.worker.isAlive()) {
					Thread.yield();
				}
				this.startupStage = 0;
				(this.worker = new Thread(this)).setPriority(1);
				this.worker.start();
			}
			System.gc();
		} else {
			if (this.dialog == null) {
				this.dialog = new InfoScreen(this);
				if (this.menuBackground == null) {
					this.menuBackground = MediaUtil.loadImage("menu.png");
				}
				this.dialog.setMainImage(this.menuBackground);
				this.dialog.setButtonImage(this.cursorImage);
				this.dialog.setIconImage(this.selectionImage);
				this.dialog.setButtonImage(MediaUtil.loadImage("ok.png"));
				this.dialog.setIconImage(MediaUtil.loadImage("back.png"));
				this.addCommands(this.dialog, this.okCommand, this.backCommand);
			}
			this.dialog.setLevel(1);
			this.dialog.wrapText(this.config.getValue("18"));
			this.fadeOutTo(this.dialog);
		}
	}

	private void showDifficultyMenu() {
		if (this.difficultyMenu == null) {
			(this.difficultyMenu = new MenuCanvas(this)).setTitleImage(MediaUtil
					.loadImage("menu_b.png"));
			this.difficultyMenu.setBackgroundImage(MediaUtil.loadImage("menu_l.png"));
			this.difficultyMenu.setIconImage(this.selectionImage);
			this.difficultyMenu.setButtonImage(this.cursorImage);
			this.difficultyMenu.setItemCount(3);
			this.addCommands(this.difficultyMenu, this.okCommand, this.backCommand);
			for (int i = 0; i < 3; ++i) {
				// Labels come from keys "6" to "8"; item index equals the stored difficultyLevel,
				// which is why setSelected below takes it directly.
				this.difficultyMenu.addItem(i, this.config.getValue(String.valueOf(6 + i)));
			}
		}
		this.difficultyMenu.setSelected(this.difficultyLevel);
		this.difficultyMenu.suspended = false;
		this.fadeOutTo(this.difficultyMenu);
	}

	public void showOptionsMenu() {
		if (this.optionsMenu == null) {
			(this.optionsMenu = new MenuCanvas(this)).setTitleImage(MediaUtil
					.loadImage("menu_b.png"));
			this.optionsMenu.setIconImage(this.selectionImage);
			this.optionsMenu.setButtonImage(this.cursorImage);
			this.addCommands(this.optionsMenu, this.okCommand, this.backCommand);
			this.optionsMenu.setItemCount(2);
			for (int i = 0; i < 2; ++i) {
				// Labels come from keys "9" and "10"; item 1 is the music toggle, whose state is
				// shown by choosing menu2.png (on) or menu1.png (off) as background.
				this.optionsMenu.addItem(i, this.config.getValue(String.valueOf(9 + i)));
			}
		}
		this.optionsMenu.setSelected(0);
		if (musicEnabled) {
			// Background music stops while the options menu is open, even though music stays
			// enabled.
			MediaUtil.stopPlayer(MediaUtil.BACKGROUND);
			MediaUtil.stopPlayer(4);
			this.optionsMenu.setBackgroundImage(MediaUtil.loadImage("menu2.png"));
		} else {
			this.optionsMenu.setBackgroundImage(MediaUtil.loadImage("menu1.png"));
		}
		this.optionsMenu.suspended = false;
		this.fadeOutTo(this.optionsMenu);
	}

	public void showAboutMenu() {
		if (this.aboutMenu == null) {
			this.aboutMenu = new HelpScreen(this);
			if (this.menuBackground == null) {
				this.menuBackground = MediaUtil.loadImage("menu.png");
			}
			this.aboutMenu.setMainImage(this.menuBackground);
			this.aboutMenu.setIconImage(this.selectionImage);
			this.aboutMenu.setIconImage(MediaUtil.loadImage("back.png"));
			this.addCommands(this.aboutMenu, this.okCommand, this.backCommand);
			this.aboutMenu.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			this.aboutMenu.wrapText(this.config.getValue("19"));
		}
		this.aboutMenu.suspended = false;
		this.fadeOutTo(this.aboutMenu);
	}

	public void showInstructionsMenu() {
		if (this.instructionsMenu == null) {
			this.instructionsMenu = new HelpScreen(this);
			if (this.menuBackground == null) {
				this.menuBackground = MediaUtil.loadImage("menu.png");
			}
			this.instructionsMenu.setMainImage(this.menuBackground);
			this.instructionsMenu.setIconImage(this.selectionImage);
			this.instructionsMenu.setIconImage(MediaUtil.loadImage("back.png"));
			this.addCommands(this.instructionsMenu, this.okCommand, this.backCommand);
			this.instructionsMenu.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			this.instructionsMenu.wrapText(this.config.getValue("30"));
		}
		this.instructionsMenu.suspended = false;
		this.fadeOutTo(this.instructionsMenu);
	}

	public void showHighScores() {
		String highScoreText = "";
		String scoreEntry = "";
		if (this.highScoreMenu == null) {
			this.highScoreMenu = new HelpScreen(this);
			if (this.menuBackground == null) {
				this.menuBackground = MediaUtil.loadImage("menu.png");
			}
			this.highScoreMenu.setMainImage(this.menuBackground);
			this.highScoreMenu.setIconImage(this.selectionImage);
			this.highScoreMenu.setIconImage(MediaUtil.loadImage("back.png"));
			this.addCommands(this.highScoreMenu, this.okCommand, this.backCommand);
		}
		// Each entry adds a line break, rank, name and score; names A and B with 900 and 500 give
		// "\n1. A 900\n2. B 500".
		for (int i = 0; i < this.highScoreNames.size(); ++i) {
			final String scoreLabel = String
					.valueOf(this.highScoreNames.elementAt(i))
					+ " " + this.highScoreScores.elementAt(i);
			scoreEntry = highScoreText + "\n" + (i + 1) + ". "
					+ scoreLabel;
			highScoreText = scoreEntry;
		}
		// scoreEntry is still the same "" literal only when the loop never ran, because each
		// concatenation makes a new String, so this reference test is true exactly for an empty
		// table.
		if (scoreEntry == "") {
			highScoreText = this.config.getValue("31");
		}
		this.highScoreMenu.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		this.highScoreMenu.wrapText(highScoreText);
		this.highScoreMenu.suspended = false;
		this.fadeOutTo(this.highScoreMenu);
	}

	/**
	 * Needs mainMenu to be built; item 0 is enabled only when hasSave is true, and item 1 only
	 * when currentLevel is not 0.
	 */
	public void updateMainMenuItems() {
		if (!this.hasSave) {
			this.mainMenu.setItemEnabled(0, false);
		} else {
			this.mainMenu.setItemEnabled(0, true);
		}
		if (this.currentLevel == 0) {
			this.mainMenu.setItemEnabled(1, false);
		} else {
			this.mainMenu.setItemEnabled(1, true);
		}
	}

	public void commandAction(final Command c, final Displayable d) {
		System.out.println("commandAction: " + c.getLabel());
		// While paused, every command but selectCommand is dropped, and that one is passed on as
		// key code -10006.
		if (PausableCanvas.paused) {
			if (c == this.selectCommand) {
				((PausableCanvas) d).resumeOnKey(-10006);
			}
			return;
		}
		if (this.transitioning) {
			return;
		}
		if (d == this.mainMenu) {
			if (c == this.okCommand || c == this.selectCommand) {
				MediaUtil.stopPlayer(MediaUtil.BACKGROUND);
				MediaUtil.stopPlayer(MediaUtil.SELECT_MIDI);
				switch (this.mainMenu.getSelected()) {
				case 0: {
					this.dismissScreen(this.mainMenu);
					this.game.startTime = -1L;
					// A board in state 6 keeps its timer stopped; otherwise a new timer thread
					// starts only if none is alive.
					if (this.game.state.state != 6) {
						this.game.running = true;
						if (this.game.timerThread == null || !this.game.timerThread.isAlive()) {
							(this.game.timerThread = new Thread(this.game)).start();
						}
					}
					this.game.suspended = false;
					this.showCanvasNow(this.game);
					break;
				}
				case 1: {
					this.dismissScreen(this.mainMenu);
					this.startNewGame();
					break;
				}
				case 2: {
					this.dismissScreen(this.mainMenu);
					this.showInstructionsMenu();
					break;
				}
				case 3: {
					this.dismissScreen(this.mainMenu);
					this.showOptionsMenu();
					break;
				}
				case 4: {
					this.dismissScreen(this.mainMenu);
					this.showAboutMenu();
					break;
				}
				case 5: {
					this.dismissScreen(this.mainMenu);
					this.showHighScores();
					break;
				}
				}
			} else if (c == this.backCommand) {
				if (this.dialog == null) {
					this.dialog = new InfoScreen(this);
					if (this.menuBackground == null) {
						this.menuBackground = MediaUtil.loadImage("menu.png");
					}
					this.dialog.setMainImage(this.menuBackground);
					this.dialog.setButtonImage(this.cursorImage);
					this.dialog.setIconImage(this.selectionImage);
					this.dialog.setButtonImage(MediaUtil.loadImage("ok.png"));
					this.dialog.setIconImage(MediaUtil.loadImage("back.png"));
					this.addCommands(this.dialog, this.okCommand, this.backCommand);
				}
				// Level 3 marks the quit confirmation; its OK calls quitGame.
				this.dialog.setLevel(3);
				this.dialog.wrapText(this.config.getValue("STR_CONFIRM_QUIT"));
				this.mainMenu.suspended = true;
				this.fadeOutTo(this.dialog);
			}
		} else if (d == this.instructionsMenu || d == this.aboutMenu || d == this.highScoreMenu) {
			this.dismissScreen(d);
			this.showMainMenu();
		} else if (d == this.menu) {
			if (c == this.backCommand) {
				this.quitGame();
			}
		} else if (d == this.optionsMenu) {
			if (c == this.okCommand || c == this.selectCommand) {
				switch (this.optionsMenu.getSelected()) {
				case 0: {
					this.dismissScreen(d);
					this.showDifficultyMenu();
					break;
				}
				case 1: {
					// Flips the global music flag and swaps the background image so the menu shows
					// the new setting right away.
					musicEnabled = !musicEnabled;
					if (musicEnabled) {
						this.optionsMenu.setBackgroundImage(MediaUtil.loadImage("menu2.png"));
						this.applyMusicSetting();
					} else {
						MediaUtil.stopPlayer(MediaUtil.BACKGROUND);
						this.optionsMenu.setBackgroundImage(MediaUtil.loadImage("menu1.png"));
					}
					this.optionsMenu.repaint();
					break;
				}
				}
			} else if (c == this.backCommand) {
				this.dismissScreen(d);
				this.showMainMenu();
			}
		} else if (d == this.difficultyMenu) {
			if (c == this.okCommand || c == this.selectCommand) {
				// Back leaves difficultyLevel unchanged but, like OK, returns to the options menu.
				this.difficultyLevel = this.difficultyMenu.getSelected();
			}
			this.dismissScreen(d);
			this.showOptionsMenu();
		} else if (d == this.dialog) {
			if (c == this.selectCommand || c == this.okCommand) {
				if (this.dialog.getLevel() == 1) {
					// With hasSave cleared, startNewGame either reuses this same dialog for the
					// level message or starts the game at once; only in the second case, when the
					// level is UNSET, is the dialog dismissed here.
					this.hasSave = false;
					this.startNewGame();
					if (this.currentLevel == ChecksumReader.UNSET) {
						this.dismissScreen(d);
					}
				} else if (this.dialog.getLevel() == 4) {
					this.startNewGame();
					this.dismissScreen(d);
				} else if (this.dialog.getLevel() == 3) {
					this.quitGame();
					this.dismissScreen(d);
				}
			} else if (c == this.backCommand && this.dialog.getLevel() != 4) {
				this.dismissScreen(d);
				this.showMainMenu();
			}
		} else if (d == this.game) {
			if (c == this.selectCommand) {
				musicEnabled = !musicEnabled;
				if (musicEnabled) {
					this.game.repaint();
					this.applyMusicSetting();
				} else {
					this.game.repaint();
				}
			}
			if (c == this.backCommand) {
				// On a board in state 6, the first Back only sets confirmPending and redraws; a
				// second Back leaves the board.
				if (this.game.state.state == 6 && !this.game.confirmPending) {
					if (SuDoKuApp.soundReload) {
						MediaUtil.stopAll();
						MediaUtil.releaseMusic();
					}
					this.game.confirmPending = true;
					this.game.refresh();
					return;
				}
				this.dismissScreen(d);
				if (this.game.state.state == 6 && this.currentLevel == 0) {
					this.showPauseMenu();
					return;
				}
				// A live worker means a new game is still loading, so it is not offered as a save
				// to continue.
				if (this.worker != null && this.worker.isAlive()) {
					this.hasSave = false;
				}
				if (this.hasSave) {
					this.mainMenu.setSelected(0);
				} else {
					this.mainMenu.setSelected(1);
				}
				if (musicEnabled) {
					this.mainMenu.setBackgroundImage(this.imageOn);
				} else {
					this.mainMenu.setBackgroundImage(this.imageOff);
				}
				// Copies the running time into the state so saveGame, which writes
				// state.elapsedMillis, stores where the timer stopped.
				this.game.state.elapsedMillis = this.game.elapsedTime;
				this.game.running = false;
				this.game.state.running = false;
				this.updateMainMenuItems();
				this.showMainMenu();
			}
		}
	}

	private void addCommands(final PausableCanvas c, final Command ok, final Command back) {
	}

	/**
	 * Marks the screen suspended and drops its images; most screens are also nulled so the next
	 * show builds them again, while the board and main menu are kept and only lose images.
	 */
	public void dismissScreen(final Displayable d) {
		((PausableCanvas) d).suspended = true;
		if (d == this.instructionsMenu) {
			this.instructionsMenu.setMainImage(null);
			this.menuBackground = null;
			this.instructionsMenu = null;
		} else if (d == this.aboutMenu) {
			this.aboutMenu.setMainImage(null);
			this.menuBackground = null;
			this.aboutMenu = null;
		} else if (d == this.optionsMenu) {
			this.optionsMenu.setTitleImage(null);
			this.optionsMenu.setBackgroundImage(null);
			this.imageOn = null;
			this.imageOff = null;
			this.optionsMenu = null;
		} else if (d == this.difficultyMenu) {
			this.difficultyMenu.setTitleImage(null);
			this.difficultyMenu.setBackgroundImage(null);
			this.difficultyMenu.setButtonImage(null);
			// Clearing the shared image fields also affects other screens that reference the same
			// images.
			this.menuBackground = null;
			this.imageOn = null;
			this.imageOff = null;
			this.cursorImage = null;
			this.difficultyMenu = null;
		} else if (d == this.game) {
			this.game.releaseImages();
		} else if (d == this.mainMenu) {
			this.imageOff = null;
			this.cursorImage = null;
			this.mainMenu.setTitleImage(null);
			this.mainMenu.setBackgroundImage(null);
			this.mainMenu.setButtonImage(null);
		} else if (d == this.dialog) {
			this.dialog.setMainImage(null);
			this.dialog.setButtonImage(null);
			this.cursorImage = null;
			this.menuBackground = null;
			this.dialog = null;
		} else if (d == this.highScoreMenu) {
			this.highScoreMenu.setMainImage(null);
			this.menuBackground = null;
			this.highScoreMenu = null;
		}
		System.gc();
	}

	/**
	 * The Display is fetched on first use and kept for every later switch.
	 */
	public void showScreen(final Displayable s) {
		if (this.display == null) {
			this.display = Display.getDisplay(this);
		}
		this.display.setCurrent(s);
	}

	protected void pauseApp() {
		PausableCanvas.pauseGame();
	}

	/**
	 * destroyApp(false) saves settings, the game snapshot and high scores before the runtime is
	 * told the MIDlet has ended.
	 */
	public void quitGame() {
		this.destroyApp(false);
		this.notifyDestroyed();
		this.instance = null;
	}

	/**
	 * Record 1 holds five ints in this order: save flag (0 means a save exists), difficulty,
	 * level, music flag (0 means on), and whether a snapshot was written; loadSettings must read
	 * them in the same order.
	 */
	public void saveSettings() {
		try {
			final RecordStore rs = RecordStore.openRecordStore("settings", true);
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final DataOutputStream dout = new DataOutputStream(bout);
			final int recordId = 1;
			int gameSaved = 0;
			dout.writeInt(this.hasSave ? 0 : 1);
			dout.writeInt(this.difficultyLevel);
			dout.writeInt(this.currentLevel);
			dout.writeInt(musicEnabled ? 0 : 1);
			// The snapshot is written to "savegame" before the settings record, and gameSaved
			// tells startApp to restore it next launch.
			if (this.hasSave) {
				gameSaved = 1;
				this.saveGame(1);
			}
			dout.writeInt(gameSaved);
			dout.flush();
			final byte[] data = bout.toByteArray();
			// RMS record ids start at 1, so on an empty store addRecord creates record 1 and later
			// calls overwrite it.
			if (recordId <= rs.getNumRecords()) {
				rs.setRecord(recordId, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public void loadSettings() {
		this.settingsLoaded = true;
		// Defaults are set first so a missing record or a read error still leaves difficulty 1,
		// level 0 and no save.
		this.difficultyLevel = 1;
		this.currentLevel = 0;
		this.hasSave = false;
		try {
			final int recordId = 1;
			final RecordStore rs = RecordStore.openRecordStore("settings", true);
			if (recordId <= rs.getNumRecords()) {
				final byte[] data = rs.getRecord(recordId);
				final ByteArrayInputStream bin = new ByteArrayInputStream(data);
				final DataInputStream din = new DataInputStream(bin);
				this.hasSave = din.readInt() == 0;
				this.difficultyLevel = din.readInt();
				this.currentLevel = din.readInt();
				this.savedLevel = this.currentLevel;
				musicEnabled = din.readInt() == 0;
				this.resumeMode = din.readInt();
				bin.reset();
			} else {
				// With no stored record, only the level is taken from the /c.dat resource; the
				// other fields keep their defaults.
				this.loadDefaultSettings();
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public void loadDefaultSettings() {
		final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/c.dat"));
		// The level is read through ChecksumReader.readVerifiedInt rather than as a plain int.
		this.currentLevel = ChecksumReader.readVerifiedInt(in);
		try {
			in.close();
		} catch (IOException ex) {
		} finally {
			final Object o = null;
		}
	}

	// Snapshot layout: five 81-byte grids, move history from 405, candidates from 1405, game state from 2134.
	public void loadGame(final int recordId) {
		// Bytes not filled from the record stay zero, so if reading fails after the record check,
		// the loops below fill the board with zeros.
		final byte[] snapshot = new byte[2150];
		try {
			final RecordStore rs = RecordStore.openRecordStore("savegame", true);
			// With no saved record, the method returns before changing any game state or hasSave.
			if (recordId > rs.getNumRecords()) {
				return;
			}
			final byte[] data = rs.getRecord(recordId);
			final ByteArrayInputStream bin = new ByteArrayInputStream(data);
			final DataInputStream din = new DataInputStream(bin);
			this.game.state.elapsedMillis = din.readLong();
			this.game.state.historyIndex = din.readInt();
			din.read(snapshot);
			bin.reset();
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
		for (int row = 0; row < this.game.state.rows; ++row) {
			for (int col = 0; col < this.game.state.cols; ++col) {
				// A cell at row 2, col 3 reads index 21 for revealed, 102 for board, 183 for
				// solution, 264 for valid and 345 for marked.
				this.game.state.revealed[row][col] = snapshot[row * 9 + col];
				this.game.state.board[row][col] = snapshot[row * 9 + col + 81];
				this.game.state.solution[row][col] = snapshot[row * 9 + col + 162];
				if (snapshot[row * 9 + col + 243] == 1) {
					this.game.state.valid[row][col] = true;
				} else {
					this.game.state.valid[row][col] = false;
				}
				if (snapshot[row * 9 + col + 324] == 1) {
					this.game.state.marked[row][col] = true;
				} else {
					this.game.state.marked[row][col] = false;
				}
			}
		}
		final int historyBase = 405;
		// 200 moves of 5 bytes each fill bytes 405 to 1404.
		for (int row2 = 0; row2 < 200; ++row2) {
			for (int col2 = 0; col2 < 5; ++col2) {
				this.game.state.history[row2][col2] = snapshot[historyBase + row2 * 5 + col2];
			}
		}
		final int candidatesBase = 1405;
		for (int row3 = 0; row3 < this.game.state.rows; ++row3) {
			for (int col3 = 0; col3 < this.game.state.cols; ++col3) {
				for (int value = 0; value < this.game.state.cols; ++value) {
					// Digit d of a cell sits at row * 81 + col * 9 + (d - 1) + 1405, so row 1, col
					// 2, digit 5 is byte 1508; the array index is value + 1 because candidates are
					// kept by digit 1 to 9.
					if (snapshot[row3 * 81 + col3 * 9 + value + candidatesBase] == 1) {
						this.game.state.candidates[row3][col3][value + 1] = true;
					} else {
						this.game.state.candidates[row3][col3][value + 1] = false;
					}
				}
			}
		}
		int offset = 2134;
		this.game.state.cursorRow = snapshot[offset++];
		this.game.state.cursorCol = snapshot[offset++];
		this.game.state.difficulty = snapshot[offset++];
		this.game.state.state = snapshot[offset++];
		this.game.state.hintCount = snapshot[offset++];
		this.game.state.errorCount = snapshot[offset++];
		this.game.state.correctCount = snapshot[offset++];
		// historyIndex came from the record header, so historyEnd matches it after loading.
		this.game.state.historyEnd = this.game.state.historyIndex;
		// Skips byte 2141, the one-byte copy of historyIndex; the full int read from the header is
		// used instead.
		++offset;
		this.game.confirmPending = (snapshot[offset++] == 1);
		this.hasSave = true;
	}

	/**
	 * Writes record recordId of "savegame" as elapsed time (long), historyIndex (int) and the
	 * 2150-byte snapshot, in the order loadGame reads them.
	 */
	public void saveGame(final int recordId) {
		final byte[] snapshot = new byte[2150];
		for (int row = 0; row < this.game.state.rows; ++row) {
			for (int col = 0; col < this.game.state.cols; ++col) {
				// Each value is cast to a byte, so it only comes back unchanged on load if it lies
				// between -128 and 127.
				snapshot[row * 9 + col] = (byte) this.game.state.revealed[row][col];
				snapshot[row * 9 + col + 81] = (byte) this.game.state.board[row][col];
				snapshot[row * 9 + col + 162] = (byte) this.game.state.solution[row][col];
				if (this.game.state.valid[row][col]) {
					snapshot[row * 9 + col + 243] = 1;
				} else {
					snapshot[row * 9 + col + 243] = 0;
				}
				if (this.game.state.marked[row][col]) {
					snapshot[row * 9 + col + 324] = 1;
				} else {
					snapshot[row * 9 + col + 324] = 0;
				}
			}
		}
		final int historyBase = 405;
		for (int row2 = 0; row2 < 200; ++row2) {
			for (int col2 = 0; col2 < 5; ++col2) {
				snapshot[historyBase + row2 * 5 + col2] = (byte) this.game.state.history[row2][col2];
			}
		}
		final int candidatesBase = 1405;
		for (int row3 = 0; row3 < this.game.state.rows; ++row3) {
			for (int col3 = 0; col3 < this.game.state.cols; ++col3) {
				for (int value = 0; value < this.game.state.cols; ++value) {
					if (this.game.state.candidates[row3][col3][value + 1]) {
						snapshot[row3 * 81 + col3 * 9 + value + candidatesBase] = (byte) 1;
					} else {
						snapshot[row3 * 81 + col3 * 9 + value + candidatesBase] = (byte) 0;
					}
				}
			}
		}
		int offset = 2134;
		snapshot[offset++] = (byte) this.game.state.cursorRow;
		snapshot[offset++] = (byte) this.game.state.cursorCol;
		snapshot[offset++] = (byte) this.game.state.difficulty;
		snapshot[offset++] = (byte) this.game.state.state;
		snapshot[offset++] = (byte) this.game.state.hintCount;
		snapshot[offset++] = (byte) this.game.state.errorCount;
		snapshot[offset++] = (byte) this.game.state.correctCount;
		// Byte 2141 is written for layout only; loadGame skips it, and bytes 2143 to 2149 stay
		// zero.
		snapshot[offset++] = (byte) this.game.state.historyIndex;
		snapshot[offset++] = (byte) (this.game.confirmPending ? 1 : 0);
		try {
			final RecordStore rs = RecordStore.openRecordStore("savegame", true);
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final DataOutputStream dout = new DataOutputStream(bout);
			dout.writeLong(this.game.state.elapsedMillis);
			dout.writeInt(this.game.state.historyIndex);
			dout.write(snapshot, 0, snapshot.length);
			dout.flush();
			final byte[] data = bout.toByteArray();
			if (recordId <= rs.getNumRecords()) {
				rs.setRecord(recordId, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private void loadHighScores() {
		this.highScoreNames = new Vector();
		this.highScoreScores = new Vector();
		try {
			final RecordStore rs = RecordStore.openRecordStore("highscore", true);
			// Entries are read in record-id order, which is the ranked order saveHighScores
			// writes.
			for (int recordId = 1; recordId <= rs.getNumRecords(); ++recordId) {
				final byte[] data = rs.getRecord(recordId);
				final DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
				this.highScoreNames.addElement(din.readUTF());
				final long value = din.readLong();
				this.highScoreScores.addElement(new Long(value));
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private void saveHighScores() {
		try {
			final RecordStore rs = RecordStore.openRecordStore("highscore", true);
			// Entry i goes to record i + 1, overwriting an existing record or appending a new one.
			for (int i = 0; i < this.highScoreScores.size(); ++i) {
				final ByteArrayOutputStream bout = new ByteArrayOutputStream();
				final DataOutputStream dout = new DataOutputStream(bout);
				dout.writeUTF((String) this.highScoreNames.elementAt(i));
				dout.writeLong((Long) this.highScoreScores.elementAt(i));
				dout.flush();
				if (i < rs.getNumRecords()) {
					rs.setRecord(i + 1, bout.toByteArray(), 0, bout.size());
				} else {
					rs.addRecord(bout.toByteArray(), 0, bout.size());
				}
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public void addHighScore(String playerName, final long score) {
		// A blank or whitespace-only name is replaced by the text of key "19".
		if (playerName.trim().equals("")) {
			playerName = this.config.getValue("19");
		}
		int insertAt;
		// Stops at the first stored score lower than the new one, so ties rank after earlier equal
		// scores: with 900, 500, 300, a new 500 goes to index 2.
		for (insertAt = 0; insertAt < this.highScoreScores.size()
				&& score <= (Long) this.highScoreScores.elementAt(insertAt); ++insertAt) {
		}
		// A score not above any of five stored entries gets index 5 and is dropped; otherwise it
		// is inserted and the list is then cut back to five.
		if (insertAt < 5) {
			this.highScoreNames.insertElementAt(playerName, insertAt);
			this.highScoreScores.insertElementAt(new Long(score), insertAt);
		}
		while (this.highScoreScores.size() > 5) {
			this.highScoreScores.removeElementAt(5);
			this.highScoreNames.removeElementAt(5);
		}
	}

	private void fadeOutTo(final PausableCanvas target) {
		// A request made while a fade is running is dropped rather than queued.
		if (!this.transitioning) {
			this.startupStage = 1;
			this.currentCanvas = target;
			Thread.yield();
			new Thread(this).start();
		}
	}

	/**
	 * Unlike fadeOutTo, this does not check transitioning, so it starts its thread even during a
	 * fade.
	 */
	private void showCanvasNow(final PausableCanvas target) {
		this.startupStage = 2;
		this.currentCanvas = target;
		Thread.yield();
		new Thread(this).start();
	}

	private static void pause(final int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	private void applyMusicSetting() {
		// With soundReload set, music is turned on by reloading "/wrong" into slot 3 and looping
		// it; otherwise the already loaded select slot is looped.
		if (SuDoKuApp.soundReload) {
			playMidi("/wrong", 3);
			MediaUtil.playLoop(3);
		} else {
			MediaUtil.playLoop(MediaUtil.SELECT_MIDI);
		}
	}
}
