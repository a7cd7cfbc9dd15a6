package quavonex.editor;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import quavonex.model.Saga2;
import quavonex.model.asm.AsmDisassembler;
import quavonex.model.cscripting.CScriptDisassembler;

/**
 * A class providing a simple method for disassembling from a ROM to file.
 */
public class Disassembler
{
	private Disassembler() {}

	/**
	 * Disassembles the ROM's assembly code and event scripts into a folder.
	 * @param editor The parent component for error dialogs.
	 * @param rom The ROM to disassemble.
	 * @param data The path to disassemble into. It is created if it does not already exist.
	 */
	public static void disassemble(Editor editor, Saga2 rom, Path data) {

		try {

			// Only the last path element is created. A missing parent raises an IOException, which
			// is shown in the dialog.
			if (!Files.isDirectory(data))
				Files.createDirectory(data);

			// Assembly is written before scripts, so a failure here leaves the scripts unwritten.
			AsmDisassembler.disassemble(rom, data);

			CScriptDisassembler.disassemble(rom, data);

		} catch (FileAlreadyExistsException e) {

			JOptionPane.showMessageDialog(editor, "File already exists: " + e.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);

		} catch (IOException e) {

			JOptionPane.showMessageDialog(editor, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
