/*
 * Checks that JLink wraps a source file's bytes in an output file with a fixed header, a 22-byte
 * data block and a checksum. The link helper runs JLink in-process on a 3-byte source in a
 * per-test temporary folder, while run launches JLink in its own JVM so that exit codes can be
 * checked.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JLinkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Arguments reach main as source, dest, then any name arguments; the output bytes are read
	 * back after main returns.
	 */
	private byte[] link(String dest, String... name) throws IOException {
		File source = tmp.newFile();
		Files.write(source.toPath(), new byte[] {0x41, (byte)0xbb, 0x0a});
		File out = new File(tmp.getRoot(), dest);
		List<String> args = new ArrayList<>(Arrays.asList(source.getPath(), out.getPath()));
		args.addAll(Arrays.asList(name));
		JLink.main(args.toArray(new String[0]));
		return Files.readAllBytes(out.toPath());
	}

	@Test
	public void linkWritesProgramFile() throws IOException {
		byte[] out = link("out.8xp", "prog");
		byte[] data = {0x0d, 0, 5, 0, 6, 'P', 'R', 'O', 'G', 0, 0, 0, 0, 0, 0, 5, 0, 3, 0, 0x41, (byte)0xbb, 0x0a};
		int sum = 0;
		for(byte b : data)
			sum += b & 0xff;
		// 8+3+42 header bytes, a 2-byte length, the 22-byte block and a 2-byte checksum give 79.
		assertEquals(8 + 3 + 42 + 2 + data.length + 2, out.length);
		assertArrayEquals("**TI83F*\u001a\n\0".getBytes(), Arrays.copyOfRange(out, 0, 11));
		// Block length 22, low byte first.
		assertArrayEquals(new byte[] {22, 0}, Arrays.copyOfRange(out, 53, 55));
		assertArrayEquals(data, Arrays.copyOfRange(out, 55, 77));
		// The checksum is the low 16 bits of the block's unsigned byte sum, low byte first.
		assertArrayEquals(new byte[] {(byte)sum, (byte)(sum >> 8)}, Arrays.copyOfRange(out, 77, 79));
	}

	@Test
	public void nameComesFromDestOrIsCutToEight() throws IOException {
		// Offset 60 is 55 plus the five block bytes before the name; without a name argument the
		// dest's base name is uppercased and NUL-padded.
		assertEquals("SHORT\0\0\0", new String(link("short.8xp"), 60, 8));
		assertEquals("VERYLONG", new String(link("x.8xp", "verylongname12"), 60, 8));
	}

	private String run(int exitCode, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "JLink"));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so a full pipe cannot stall the child.
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(exitCode, p.waitFor());
		return output;
	}

	@Test
	public void errorsExit() throws Exception {
		assertTrue(run(255).contains("Usage: JLink <source> <dest>"));
		String missing = new File(tmp.getRoot(), "missing").getPath();
		assertTrue(run(1, missing, new File(tmp.getRoot(), "o.8xp").getPath()).contains("ERROR while opening file input stream to " + missing));
	}
}
