/*
 * Runs the program's --assemble command in a separate JVM on C-script text and checks the
 * assembler source it writes, its exit status and its error text. main builds the child command
 * line and collects the exit status and error output. assemble writes the script to a temporary
 * file, requires exit status 0 and reads the output back. link turns the written label, .orga, .db
 * and .addr lines into bytes. SCRIPT and these helpers are static and package-visible so
 * DisassembleTest can reuse them.
 */
package quavonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line mode `quavonex.Main --assemble IN OUT`, run in a child JVM as a user runs it. */
public class AssembleTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Covers named labels, the anonymous labels + and -, .b and .w widths, hex and decimal
	 * constants, an expression, an if with an indented body, a .db line, call, return and exit.
	 * assemblesScriptFile holds the exact lines this must become.
	 */
	static final String SCRIPT =
			"T:  inc r01.b\n" +
			"S:  goto T\n" +
			"U:  goto S\n" +
			"    set r10.b := $05.b\n" +
			"    set r11.w := 300 + r10.b\n" +
			"    set r12.b !& $0f.b\n" +
			"    if r10.b = 5\n" +
			"      goto +\n" +
			"-   dec r02.w\n" +
			"    goto -\n" +
			"+   call S\n" +
			"    .db 7\n" +
			"    return\n" +
			"    exit\n";

	/** Runs Main with the arguments; returns its exit status, and its error output in err[0]. */
	static int main(String[] err, String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Four fixed words come before the caller's arguments: the java executable, -cp, the class
		// path and the main class. That is why the array is args.length + 4 long and the arguments
		// are copied in from index 4.
		String[] command = new String[args.length + 4];
		command[0] = java;
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "quavonex.Main";
		System.arraycopy(args, 0, command, 4, args.length);
		// Standard output is discarded, so only the error stream needs reading. Reading that
		// stream to its end before waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		err[0] = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor();
	}

	/** Assembles the C-script text with `--assemble`, returning the assembler source written. */
	static String assemble(Path dir, String script) throws Exception {
		Path in = dir.resolve("in.script");
		Path out = dir.resolve("out.s");
		Files.writeString(in, script);
		String[] err = new String[1];
		// The error text is the assertion's message, so a failed run shows the child's complaint.
		assertEquals(err[0], 0, main(err, "--assemble", in.toString(), out.toString()));
		return Files.readString(out);
	}

	/**
	 * Links the .db/.addr/label lines of assembler source placed at CPU address origin (or at the
	 * source's own .orga): what the WLA-DX assembler would make of them.
	 */
	static byte[] link(String source, int origin) {
		Map<String, Integer> labels = new HashMap<String, Integer>();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Two passes let .addr refer to labels defined further down. The first pass records every
		// label's address and writes 0 for labels not yet known. The second pass, after out.reset,
		// writes the final bytes with all labels known.
		for (int pass = 0; pass < 2; pass++) {
			out.reset();
			int address = origin;
			for (String line : source.split("\n")) {
				line = line.trim();
				// .orga sets both the running address and origin, so the second pass also restarts
				// there. substring(7) skips the six characters of ".orga " and the "$".
				if (line.startsWith(".orga "))
					address = origin = Integer.parseInt(line.substring(7), 16);
				else if (line.endsWith(":"))
					labels.put(line.substring(0, line.length() - 1), address);
				else if (line.startsWith(".db ")) {
					for (String b : line.substring(4).trim().split(" +")) {
						out.write(Integer.parseInt(b.substring(1), 16));
						address++;
					}
				} else if (line.startsWith(".addr ")) {
					String name = line.substring(6).trim();
					// An operand starting with $ is a hex address; any other operand is looked up
					// as a label, giving 0 if it is unknown. The target is written low byte first,
					// so $4699 becomes 0x99 then 0x46.
					int target = name.startsWith("$") ? Integer.parseInt(name.substring(1), 16) : labels.getOrDefault(name, 0);
					out.write(target);
					out.write(target >> 8);
					address += 2;
				}
			}
		}
		return out.toByteArray();
	}

	@Test public void assemblesScriptFile() throws Exception {
		List<String> lines = List.of(assemble(folder.getRoot().toPath(), SCRIPT).split("\n"));
		assertEquals(List.of("T:", "    .db $07 $01", "S:", "    .db $02", "    .addr T", "U:", "    .db $02",
				"    .addr S",
				"    .db $00 $10 $c0 $05 $1f $20 $11 $e0 $2c $01 $03 $10 $1f $00 $12 $c7",
				"    .db $0f $1f $01 $10 $cc $05 $1f $02", "    .addr _plus_0",
				"_minus_0:", "    .db $28 $02 $02", "    .addr _minus_0",
				"_plus_0:", "    .db $05", "    .addr S", "    .db $07 $06 $1f"), lines);
	}

	@Test public void decimalConstantsKeepTheirWidth() throws Exception {
		String out = assemble(folder.getRoot().toPath(), "    .db 255\n    set r10.w := 5.w\n    set r10.b := 255\n");
		assertEquals("    .db $ff $20 $10 $e0 $05 $00 $1f $00 $10 $c0 $ff $1f\n\n", out);
	}

	@Test public void mistakesReportTheirPositionAndExitOne() throws Exception {
		Path in = folder.newFile("bad.script").toPath();
		Files.writeString(in, "    goto r10.w\n    exit\n");
		String[] err = new String[1];
		assertEquals(1, main(err, "--assemble", in.toString(), folder.getRoot().toPath().resolve("o.s").toString()));
		assertTrue(err[0], err[0].startsWith("line 2 position 4: Invalid address"));
		Files.writeString(in, "    exit\n    set r10.b := 5 +\n");
		assertEquals(1, main(err, "--assemble", in.toString(), folder.getRoot().toPath().resolve("o.s").toString()));
		assertTrue(err[0], err[0].startsWith("line 3 position 0: Expected atom"));
		assertEquals(1, main(err, "--assemble", "only-one"));
		assertTrue(err[0], err[0].contains("Wrong number of arguments for --assemble"));
	}
}
