package quavonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line mode `quavonex.Main --assemble IN OUT`, run in a child JVM as a user runs it. */
public class AssembleTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/** Runs Main with the arguments; returns its exit status, and its error output in err[0]. */
	static int main(String[] err, String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] command = new String[args.length + 4];
		command[0] = java;
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "quavonex.Main";
		System.arraycopy(args, 0, command, 4, args.length);
		Process p = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		err[0] = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor();
	}

	@Test public void assemblesScriptFile() throws Exception {
		Path in = folder.newFile("in.script").toPath();
		Path out = folder.getRoot().toPath().resolve("out.s");
		Files.writeString(in, "start:\n    inc r01.b\n    goto start\n    exit\n");
		String[] err = new String[1];
		assertEquals(err[0], 0, main(err, "--assemble", in.toString(), out.toString()));
		assertEquals("start:\n    .db $07 $01 $02\n    .addr start\n    .db $1f\n\n", Files.readString(out));
	}

	@Test public void wrongArgumentCountExitsOne() throws Exception {
		String[] err = new String[1];
		assertEquals(1, main(err, "--assemble", "only-one"));
		assertTrue(err[0], err[0].contains("Wrong number of arguments for --assemble"));
	}
}
