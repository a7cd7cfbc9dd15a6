/*
 * Opens the editor on cartridge images written into a temporary folder, then checks the window
 * title, the map list and both Help menu items.
 */
package quavonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quavonex.editor.Editor;

public class StartTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Disposes every window after each test, so no test starts with another test's windows still
	 * open.
	 */
	@After public void close() throws Exception {
		Swing.closeAll();
	}

	@Test public void editorOpensImageWithItsMaps() throws Exception {
		TestImages.withMaps(folder.getRoot().toPath(), "start.gb", 3);
		Editor editor = Swing.open(folder.getRoot().toPath().resolve("start.gb"));
		assertEquals("quavonex - start.gb", editor.getTitle());
		// The first list in the window is taken to be the map list; its three entries match the
		// three maps saved above.
		JList<?> list = Swing.find(editor, JList.class, 0);
		assertEquals(3, list.getModel().getSize());
		assertEquals("map 0", list.getModel().getElementAt(0));
		assertEquals("map 2", list.getModel().getElementAt(2));
	}

	@Test public void helpMenuOpensManualAndAbout() throws Exception {
		Editor editor = Swing.open(TestImages.blank(folder.getRoot().toPath(), "help.gb"));
		// The manual path is relative to the working directory the tests run in.
		assertTrue(new File("manual/index.html").isFile());
		Swing.click(editor, "Help", "Manual");
		// The About dialog is modal, so it is clicked through Swing.message, which closes the
		// dialog and returns its text.
		String message = Swing.message(() -> Swing.menuItem(editor.getJMenuBar(), "Help", "About").doClick());
		assertTrue(message, message.startsWith("quavonex version"));
	}
}
