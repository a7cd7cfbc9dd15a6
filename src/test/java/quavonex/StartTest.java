package quavonex;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quavonex.editor.Editor;

public class StartTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test public void editorOpensImageWithItsMaps() throws Exception {
		TestImages.withMaps(folder.getRoot().toPath(), "start.gb", 3);
		Path path = folder.getRoot().toPath().resolve("start.gb");
		Editor[] editor = new Editor[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				editor[0] = new Editor(path);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			assertEquals("quavonex - start.gb", editor[0].getTitle());
			JList<?> list = Swing.find(editor[0], JList.class, 0);
			assertEquals(3, list.getModel().getSize());
			assertEquals("map 0", list.getModel().getElementAt(0));
			assertEquals("map 2", list.getModel().getElementAt(2));
		} finally {
			SwingUtilities.invokeAndWait(() -> editor[0].setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE));
			SwingUtilities.invokeAndWait(editor[0]::dispose);
		}
	}
}
