import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts SuDoKuApp in MicroEmulator's headless host and plays it through the shown canvas. */
final class Emulator {
	/**
	 * Key codes as the emulator delivers them: negative for soft, arrow and fire keys, and the
	 * character codes of '*' (42) and '#' (35) for STAR and POUND.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			STAR = 42, POUND = 35;

	/** Starts the MIDlet as MicroEmulator's Headless does, with new in-memory record stores. */
	static SuDoKuApp start() {
		// If the last run's instance were left set, started() could see it and return before the
		// new MIDlet is up.
		if (SuDoKuApp.instance != null) SuDoKuApp.instance.quitGame(); // saves to the last run's stores
		Headless.main(new String[] { "--usesystemclassloader", "SuDoKuApp" });
		return started();
	}

	/** Starts the MIDlet again on the record stores of the last run, as a phone keeps them. */
	static SuDoKuApp restart() {
		// The stores are taken before the host is set up again, so the restarted MIDlet reads the
		// records the last run wrote.
		RecordStoreManager stores = MIDletBridge.getMicroEmulator().getRecordStoreManager();
		// Reuses the host object that Headless holds in its field, read through reflection.
		Common host = (Common) field(new Headless(), "emulator");
		host.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "SuDoKuApp")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		host.setRecordStoreManager(stores);
		host.initMIDlet(true);
		return started();
	}

	private static SuDoKuApp started() {
		// Ready means all of these: an instance exists, a PausableCanvas is shown, it is not
		// suspended and no transition is running.
		await(() -> SuDoKuApp.instance != null && current() instanceof PausableCanvas
				&& !((PausableCanvas) current()).suspended && !SuDoKuApp.instance.transitioning);
		return SuDoKuApp.instance;
	}

	static Displayable current() {
		return SuDoKuApp.instance.display.getCurrent();
	}

	static void await(BooleanSupplier condition) {
		// One deadline of 90000 ms covers the whole wait, polled every 20 ms; a condition that
		// never holds fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			sleep(20);
		}
	}

	/** Waits until a screen of the type is shown and its fade is over, and returns it. */
	static <T> T screen(Class<T> type) {
		// Without this wait the check could pass on the old screen before transitioning turns
		// true.
		sleep(100); // a fade's thread has started by then
		await(() -> type.isInstance(current()) && !SuDoKuApp.instance.transitioning);
		return type.cast(current());
	}

	/**
	 * Presses a key as the emulator delivers it, on its event thread, and waits until the game has
	 * handled it. Soft keys and fire first wait out the game's key delay.
	 */
	static void press(int... keys) {
		for (int key : keys) {
			// Only these keys wait out the key delay; arrows and digits are sent at once.
			if (key == LEFT_SOFT || key == RIGHT_SOFT || key == FIRE) {
				while (SuDoKuApp.lastKeyTime + SuDoKuApp.keyDelay >= System.currentTimeMillis()) sleep(20);
			}
			SuDoKuApp app = SuDoKuApp.instance;
			MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(key);
			// callSerially runs after the events already queued, so the latch reaches zero only
			// once the key has been handled.
			CountDownLatch handled = new CountDownLatch(1);
			app.display.callSerially(handled::countDown);
			// A key that quits or replaces the MIDlet also ends the wait, because the old display
			// may never run the callback.
			await(() -> handled.getCount() == 0 || SuDoKuApp.instance != app);
		}
	}

	/** Moves the board cursor with the arrow keys. */
	static void moveTo(int row, int col) {
		// Rows first, then columns; moves wrap around, so both loops reach any cell in 0..8.
		SudokuGame state = game().state;
		while (state.cursorRow != row) press(DOWN);
		while (state.cursorCol != col) press(RIGHT);
	}

	/** Starts a new game from the main menu through the dialogs and returns once it is in play. */
	static SudokuGame newGame() {
		MenuCanvas menu = screen(MenuCanvas.class);
		while (menu.getSelected() != 1) press(DOWN);
		press(FIRE);
		InfoScreen dialog = screen(InfoScreen.class);
		// A dialog of level 1 is followed by a second dialog, and both are confirmed with fire.
		if (dialog.getLevel() == 1) {
			press(FIRE);
			screen(InfoScreen.class);
		}
		press(FIRE);
		screen(BoardScreen.class);
		awaitPlay();
		return game().state;
	}

	/** Waits until the new game is in play and the thread that generated it has ended. */
	static void awaitPlay() {
		// Waiting for the worker thread to end as well keeps later steps from running while the
		// generating thread is still alive.
		await(() -> game().state.state == 3 && !((Thread) field(SuDoKuApp.instance, "worker")).isAlive());
	}

	/** Enters the solution in every open cell but one, which it returns as {row, col}. */
	static int[] solveAllButOne() {
		SudokuGame state = game().state;
		int[] last = null;
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				// Cells with a digit are skipped; the first open cell is kept back and returned.
				if (state.board[row][col] != 0) continue;
				if (last == null) {
					last = new int[] { row, col };
					continue;
				}
				moveTo(row, col);
				// A digit key is its character code: '0' plus 1..9.
				press('0' + state.solution[row][col]);
			}
		}
		return last;
	}

	/** Wins the game in play: the last digit comes after the timer has counted a second. */
	static void win() {
		int[] last = solveAllButOne();
		moveTo(last[0], last[1]);
		// Makes at least one whole second pass, so the seconds the score divides by are not zero.
		sleep(1100);
		press('0' + game().state.solution[last[0]][last[1]]);
		await(() -> game().state.state == 6);
	}

	static String text(Displayable screen) {
		// Joins the wrapped lines and collapses runs of whitespace, so a text compares the same
		// wherever its lines broke.
		return String.join(" ", (String[]) field(screen, "lines")).replaceAll("\\s+", " ").trim();
	}

	static BoardScreen game() {
		return (BoardScreen) field(SuDoKuApp.instance, "game");
	}

	/** Reads a private field of the game's own classes. */
	static Object field(Object owner, String name) {
		// Walks up the class chain, because getDeclaredField sees only the fields a class declares
		// itself.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so callers can still see it; the sleep just ends
			// early.
			Thread.currentThread().interrupt();
		}
	}
}
