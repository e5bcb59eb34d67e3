/*
 * Runs in two JVMs that share a temporary user.home with file records. The test toggles sound and
 * language, reads the options record after each save point and exits the MIDlet. It then runs this
 * class's main in a child JVM as the next start and checks the line it prints. record opens the
 * store without creating it and decodes its first record as big-endian ints, four bytes each.
 */
package poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import text.Strings;

/**
 * Job 3: sound and language toggled in the options screen are saved in the RMS record
 * "poker_options" (on leaving the screen, on choosing a language, on exit) and the next start of
 * the MIDlet reads them back. The records are files here, so a second JVM can be that next start.
 */
public class OptionsTest {
	/** The saved options record: its five ints. */
	private static int[] record() throws Exception {
		// false makes a missing store throw instead of being created, so a save that never
		// happened fails the test.
		RecordStore rs = RecordStore.openRecordStore("poker_options", false);
		try {
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
			int[] ints = new int[rs.getRecordSize(1) / 4];
			for (int i = 0; i < ints.length; i++) {
				ints[i] = in.readInt();
			}
			return ints;
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void optionsAreSavedAndReadByTheNextStart() throws Exception {
		File home = Files.createTempDirectory("poker-home").toFile();
		// Both properties must be set before the first start, because start reads poker.rms only
		// when it launches the emulator.
		System.setProperty("user.home", home.getPath());
		System.setProperty("poker.rms", "file");
		Midlet.start();
		Midlet.waitFor("the language list", 10000, () -> Midlet.screen() == 1);
		Midlet.key(Midlet.FIRE); // English
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);

		Midlet.open(409, 3);
		assertEquals(Strings.get(22), Strings.get(416));
		Midlet.key(Midlet.FIRE); // sound on
		assertEquals(1, Midlet.game().getOption(1));
		assertEquals("Sound: on", Strings.get(416));
		Midlet.key(Midlet.SOFT_RIGHT); // leaving the screen saves
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);
		// Only the second int changed, matching sound option 1 now reading 1.
		assertArrayEquals(new int[] {0, 1, 0, 0, 0}, record());

		Midlet.open(409, 3);
		Midlet.open(402, 1); // language, from the options
		Midlet.key(Midlet.DOWN, Midlet.FIRE); // Deutsch: applied and saved at once
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);
		assertEquals("Spielen", Strings.get(405));
		assertEquals("Ton: an", Strings.get(416));
		// Choosing a language saves at once, and the fourth int becomes 1, the language the next
		// start must print.
		assertArrayEquals(new int[] {0, 1, 0, 1, 0}, record());

		Midlet.open(409, 3);
		Midlet.focus(416);
		Midlet.key(Midlet.FIRE); // sound off, not saved yet
		assertEquals("Ton: aus", Strings.get(416));
		// Toggling alone does not save: the record still holds sound on.
		assertArrayEquals(new int[] {0, 1, 0, 1, 0}, record());
		Midlet.key(Midlet.FIRE, Midlet.SOFT_RIGHT); // on again, back: saved
		Midlet.key(Midlet.SOFT_RIGHT); // "Beenden": exit saves too
		Midlet.waitFor("the end", 5000, () -> Midlet.game() == null);
		// Sound went off and on again, so the saved record equals the one before.
		assertArrayEquals(new int[] {0, 1, 0, 1, 0}, record());

		// The child gets the same class path and home and runs headless, so it reads the same
		// record files.
		Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-Dpoker.rms=file", "-cp", System.getProperty("java.class.path"), OptionsTest.class.getName())
				.redirectErrorStream(true).start();
		// The \A delimiter takes the whole output as one token once the child closes its stream.
		String out = new java.util.Scanner(next.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		next.waitFor();
		// Counts exact matches of the expected line, with the full output as the failure message.
		assertEquals(out, 1, out.split("next start: main menu, sound 1, language 1, Spielen", -1).length - 1);
		// Deletes the deepest paths first, so each folder is empty when it is removed.
		Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	}

	/** The next start: prints what it shows and what options it has. */
	public static void main(String[] args) throws Exception {
		Midlet.start();
		Midlet.frames(10);
		System.out.println("next start: " + (Midlet.screen() == 2 ? "main menu" : "screen " + Midlet.screen()) + ", sound "
				+ Midlet.game().getOption(1) + ", language " + Strings.getLanguage() + ", " + Strings.get(405));
		// Ends the child JVM at once, with its line already printed.
		System.exit(0);
	}
}
