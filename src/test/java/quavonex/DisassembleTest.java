/*
 * Plants known code in a blank image and runs Assembly > Disassemble on it. It then checks that
 * the written folder holds the expected files, that battle.script contains the planted statements,
 * and that assembling that script again gives back the same bytes. A second Disassemble must
 * refuse, because the folder already exists.
 */
package quavonex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quavonex.editor.Editor;

/** Assembly > Disassemble, and its battle.script assembled back with --assemble. */
public class DisassembleTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@After public void close() throws Exception {
		Swing.closeAll();
	}

	@Test public void disassembleWritesFolderWhoseScriptAssemblesToTheSameBytes() throws Exception {
		Path dir = folder.getRoot().toPath();
		Path path = TestImages.blank(dir, "dis.gb");
		byte[] rom = Files.readAllBytes(path);
		// calls and memory operands at addresses that no symbol names
		byte[] code = AssembleTest.link(AssembleTest.assemble(dir, AssembleTest.SCRIPT + "    call $4699\n    asmcall $4000\n"
				+ "    set ($c0a0).b := r30.b\n    if r10.b = ($c0a1).w\n      exit\n"), 0x4680);
		System.arraycopy(code, 0, rom, 0xC * 0x4000 + 0x0680, code.length);
		// T: nop / S: jr T / U: jr S, at the start of the general code section
		System.arraycopy(new byte[] {0x00, 0x18, (byte) 0xfd, 0x18, (byte) 0xfc}, 0, rom, 0x200, 5);
		Files.write(path, rom);

		Editor editor = Swing.open(path);
		Swing.click(editor, "Assembly", "Disassemble");

		Path out = dir.resolve("dis.gb.quavonex");
		for (String name : new String[] {"common.i", "data.s", "cscript.s", "battle.script"})
			assertTrue(name, Files.isRegularFile(out.resolve(name)));
		// The disassembler makes anonymous labels: "-" for T's nop and "--" for S, and each jr
		// refers back to one of them.
		assertTrue(Files.readString(out.resolve("general.s")).contains("-   nop\n--  jr -\n    jr --\n"));
		String script = Files.readString(out.resolve("battle.script"));
		for (String statement : new String[] {"!& $0f.b", "call $4699", "asmcall $4000", "set ($c0a0).b := r30.b", "= ($c0a1).w"})
			assertTrue(script, script.contains(statement));
		// Origin 0 is only a default; a .orga in the script's output replaces it inside link.
		byte[] again = AssembleTest.link(AssembleTest.assemble(dir, script), 0);
		// The comparison runs up to offset 0x2EFF of bank 0xC. The whole reassembled output must
		// therefore match that range, not just the planted bytes.
		byte[] expected = Arrays.copyOfRange(rom, 0xC * 0x4000 + 0x0680, 0xC * 0x4000 + 0x2EFF);
		assertArrayEquals(expected, again);

		String message = Swing.message(() -> Swing.menuItem(editor.getJMenuBar(), "Assembly", "Disassemble").doClick());
		assertTrue(message, message.startsWith("File already exists"));
	}
}
