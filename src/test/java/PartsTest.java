/*
 * Tests the pieces below the screens one by one: the property parser, the checksum reader of the
 * trial file, text wrapping on the help and info screens, and time formatting. Only the wrapping
 * test starts the emulator, since the screens are built on the running MIDlet.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.Test;

/** The parts the screens rest on: the settings file, the trial file, text wrapping, the clock. */
class PartsTest {

	/**
	 * Writes each value as a 4-byte big-endian int and returns a stream that reads them back.
	 */
	private static DataInputStream ints(int... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : values) out.writeInt(v);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	void propertyFileSkipsCommentsDecodesEscapesAndReadsALastLineWithNoNewline() {
		PropertyFile file = new PropertyFile();
		file.parse("# A=comment\nA = 12 \nB=caf\\u00e9 \\u0041!\nC\nD=last");
		assertEquals("", file.getValue("# A"));
		assertEquals(12, file.getInt("A"));
		assertEquals("caf\u00e9 A!", file.getValue("B"));
		assertEquals("", file.getValue("C"));
		assertEquals("", file.getValue("missing"));
		assertEquals(0, file.getInt("missing"));
		assertEquals("last", file.getValue("D"));
	}

	@Test
	void checksumReaderReturnsTheValueOnlyWhenItsChecksumMatches() throws IOException {
		// 40946^17 mod 65521 = 5 ^ 0x8888, as in the shipped c.dat
		assertEquals(5, ChecksumReader.readVerifiedInt(new DataInputStream(getClass().getResourceAsStream("/c.dat"))));
		// Same numbers as in c.dat but a value of 6, which the checksum does not match.
		assertEquals(ChecksumReader.BAD_CHECKSUM, ChecksumReader.readVerifiedInt(ints(6, 40946, 17, 65521)));
		// The fourth int is missing, so reading runs out of input.
		assertEquals(ChecksumReader.READ_ERROR, ChecksumReader.readVerifiedInt(ints(5, 40946, 17)));
		assertEquals(ChecksumReader.READ_ERROR, ChecksumReader.readVerifiedInt(new DataInputStream(null)),
				"an unreadable c.dat");
	}

	@Test
	void wrapTextBreaksAtSpacesNewlinesAndLiteralBackslashNWithinTheWidth() {
		Emulator.start();
		HelpScreen help = new HelpScreen(SuDoKuApp.instance);
		// A real newline and a literal backslash-n both end a line; each wrapped line keeps a
		// trailing space.
		help.wrapText("one two\nthree\\nfour");
		assertArrayEquals(new String[] { "one two ", "three ", "four " }, (String[]) Emulator.field(help, "lines"));

		String text = "Fill the grid so that every row, column and box holds the digits one to nine exactly once each";
		Font font = (Font) Emulator.field(help, "font");
		help.wrapText(text);
		for (String line : (String[]) Emulator.field(help, "lines"))
			assertTrue(font.stringWidth(line.trim()) <= 176 - 2 * 8, line);
		// Joining the lines gives back the text, so wrapping drops no words.
		assertEquals(text, Emulator.text(help));

		InfoScreen info = new InfoScreen(SuDoKuApp.instance);
		info.wrapText(text);
		font = (Font) Emulator.field(info, "font");
		for (String line : (String[]) Emulator.field(info, "lines"))
			assertTrue(font.stringWidth(line.trim()) <= 162 - 2 * 8, line);
		assertEquals(text, Emulator.text(info));
	}

	@Test
	void formatTimeShowsMinutesAndSecondsWithTwoDigits() {
		// 65999 ms is 65 whole seconds, 1 min 5 s; 754000 ms is 754 s, 12 min 34 s.
		assertEquals("01:05", BoardScreen.formatTime(65999));
		assertEquals("12:34", BoardScreen.formatTime(754000));
	}
}
