/*
 * Opens Data > Script Editor on test images and works with its per-bank tabs: creating, assembling
 * and deleting scripts, editing a box header, and painting the text preview. The results are saved
 * through the main window and reread with GameScriptIndex. bank opens an editor and returns the
 * chosen tab's component. assemble sets the text, presses Assemble and returns any error dialog's
 * message. save finds a showing Editor window and uses its File > Save.
 */
package quavonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quavonex.editor.Editor;
import quavonex.model.BoxScript;
import quavonex.model.GameScriptIndex;
import quavonex.model.Saga2;

/** Job 14: Data > Script Editor. */
public class ScriptEditorTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private Path path;

	@After public void close() throws Exception {
		Swing.closeAll();
	}

	/** The Script Editor's tab of the given bank, on the image at path. */
	private Component bank(int tab) throws Exception {
		// Opens a new editor window on path at each call, so a tab can be read again after
		// Swing.closeAll.
		Editor editor = Swing.open(path);
		Swing.click(editor, "Data", "Script Editor");
		JTabbedPane tabs = Swing.find(Swing.window("Script Editor"), JTabbedPane.class, 0);
		Swing.edt(() -> tabs.setSelectedIndex(tab));
		return tabs.getComponentAt(tab);
	}

	private Component blankBank(int tab) throws Exception {
		path = TestImages.blank(folder.getRoot().toPath(), "scripts.gb");
		return bank(tab);
	}

	private static void press(Component bank, String button) throws Exception {
		Swing.edt(() -> Swing.button(bank, button).doClick());
	}

	private static JTextArea text(Component bank) {
		return Swing.find(bank, JTextArea.class, 0);
	}

	private static JList<?> list(Component bank) {
		return Swing.find(bank, JList.class, 0);
	}

	/** Assembles the text; returns the message of the error dialog it showed, or null. */
	private static String assemble(Component bank, String source) throws Exception {
		return Swing.message(() -> {
			// A null source leaves the current text as it is.
			if (source != null)
				text(bank).setText(source);
			Swing.button(bank, "Assemble").doClick();
		});
	}

	private void save() throws Exception {
		Window main = null;
		for (Window w : Window.getWindows())
			if (w instanceof Editor && w.isShowing())
				main = w;
		Swing.click((Editor) main, "File", "Save");
	}

	@Test public void assembledScriptSurvivesSaveAndShowsItsSource() throws Exception {
		Component bank = blankBank(0);
		press(bank, "New Script");
		// A new script starts with "#end" alone.
		assertEquals("#end\n", text(bank).getText());
		assertEquals(null, assemble(bank, "\"Hi\"\n#end"));
		save();
		// The source comes back with a trailing newline added after "#end".
		assertEquals("\"Hi\"\n#end\n", GameScriptIndex.get(new Saga2(path)).getScript(0, 0).getSource());
		Swing.closeAll();
		// After every window is closed, a fresh editor shows the saved source.
		assertEquals("\"Hi\"\n#end\n", text(bank(0)).getText());
	}

	@Test public void assemblerMistakesShowTheirPlaceInAnErrorDialog() throws Exception {
		Component bank = blankBank(0);
		press(bank, "New Script");
		// Columns count from 1; "#wait(" is six characters long, so the end of the text falls at
		// column 7.
		assertEquals("at line 1, column 7: unexpected end of text", assemble(bank, "#wait("));
		assertEquals("at line 2, column 2: unexpected character \"z\"", assemble(bank, "#end\n zz"));
		// the text is kept for correction
		assertEquals("#end\n zz", text(bank).getText());
	}

	@Test public void newAndDeletedScriptsSurviveSaveDownToAnEmptyBank() throws Exception {
		Component bank = blankBank(1);
		press(bank, "New Script");
		press(bank, "New Script");
		save();
		assertEquals(2, GameScriptIndex.get(new Saga2(path)).getCount(1));

		List<Integer> removed = new ArrayList<Integer>();
		list(bank).getModel().addListDataListener(new ListDataListener() {
			@Override public void intervalRemoved(ListDataEvent e) { removed.add(e.getIndex0()); }
			@Override public void intervalAdded(ListDataEvent e) { }
			@Override public void contentsChanged(ListDataEvent e) { }
		});
		// Rows are deleted from last to first, so each removal event reports the row just
		// selected: first 1, then 0.
		for (int row = 1; row >= 0; row--) {
			int selected = row;
			Swing.edt(() -> list(bank).setSelectedIndex(selected));
			press(bank, "Delete Script");
		}
		assertEquals(List.of(1, 0), removed);
		assertEquals("", text(bank).getText());
		// with no script, Assemble does nothing
		assertEquals(null, assemble(bank, null));
		save();
		assertEquals(0, GameScriptIndex.get(new Saga2(path)).getCount(1));
	}

	@Test public void menuBoxHeaderEditSurvivesSave() throws Exception {
		// Tab 4 holds box scripts, read back below through getBoxScript(4, 0).
		Component bank = blankBank(4);
		press(bank, "New Script");
		assertEquals(0, list(bank).getSelectedIndex());
		// the fields are x, y, width, height
		Swing.edt(() -> Swing.find(bank, JFormattedTextField.class, 2).setValue(10));
		save();
		BoxScript box = GameScriptIndex.get(new Saga2(path)).getBoxScript(4, 0);
		assertEquals(10, (int) BoxScript.propertyWidth().getPropertyValue(box));
	}

	@Test public void scriptWithABorderGlyphAssemblesUnchanged() throws Exception {
		path = TestImages.blank(folder.getRoot().toPath(), "border.gb");
		Saga2 rom = new Saga2(path);
		// The script is made and saved through the model before the editor opens. Assemble in the
		// editor must then rebuild identical bytes, as the file comparison shows.
		GameScriptIndex.get(rom).createScript(0).setSource("\"(xf7)Hi\"\n#end");
		rom.save();
		byte[] before = Files.readAllBytes(path);

		Component bank = bank(0);
		assertEquals("\"(xf7)Hi\"\n#end\n", text(bank).getText());
		assertEquals(null, assemble(bank, null));
		save();
		assertTrue(Arrays.equals(before, Files.readAllBytes(path)));
	}

	@Test public void previewPutsTextLinesTwoRowsApart() throws Exception {
		path = TestImages.blank(folder.getRoot().toPath(), "preview.gb");
		byte[] bytes = Files.readAllBytes(path);
		// glyph 'A' (0xBA) drawn solid: font tiles at bank 4, 0x800 + 16 per glyph from 0x80
		Arrays.fill(bytes, 4 * 0x4000 + 0x800 + 16 * 0x3A, 4 * 0x4000 + 0x800 + 16 * 0x3B, (byte) 0xff);
		Files.write(path, bytes);
		Saga2 rom = new Saga2(path);
		GameScriptIndex.get(rom).createScript(0).setSource("\"A\nA\"\n#end");
		rom.save();

		Component bank = bank(0);
		JComponent render = null;
		// The preview's drawing component is found by its class name ending in
		// "ScriptPreview$Render".
		for (JComponent c : Swing.all(bank, JComponent.class))
			if (c.getClass().getName().endsWith("ScriptPreview$Render"))
				render = c;
		// 160 by 144 pixels is the Game Boy screen size.
		BufferedImage image = new BufferedImage(160, 144, BufferedImage.TYPE_INT_RGB);
		JComponent preview = render;
		Swing.edt(() -> preview.paint(image.getGraphics()));
		// the text box holds rows 10-17; text starts in cell (1, 12)
		int blank = image.getRGB(100, 100);
		// At 8 pixels per cell, x 12 is column 1, and y 100, 108 and 116 are rows 12, 13 and 14.
		// The first A fills row 12, row 13 stays blank, and the second A is in row 14.
		assertNotEquals(blank, image.getRGB(12, 100));
		assertEquals(blank, image.getRGB(12, 108));
		assertNotEquals(blank, image.getRGB(12, 116));
	}
}
