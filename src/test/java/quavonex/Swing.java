package quavonex;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import quavonex.editor.Editor;

/** Finds the components and menu items of the program's windows, as a user would reach them. */
public final class Swing {

	private Swing() {}

	/** Opens the main window on the image as quavonex.Main does. */
	public static Editor open(Path path) throws Exception {
		Editor[] editor = new Editor[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				editor[0] = new Editor(path);
				editor[0].setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
		return editor[0];
	}

	/** Closes every window the program opened. */
	public static void closeAll() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				w.dispose();
		});
	}

	/** Code run on the event thread, whose failure fails the test. */
	public interface Step {
		void run() throws Exception;
	}

	public static void edt(Step step) throws Exception {
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
	}

	/** The showing window whose title starts with the given text. */
	public static java.awt.Window window(String title) {
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w.isShowing() && w instanceof java.awt.Frame && ((java.awt.Frame) w).getTitle().startsWith(title))
				return w;
		throw new AssertionError("no window " + title);
	}

	/**
	 * Runs the step on the event thread, answering the modal dialog that it opens from inside the
	 * dialog's own event loop. A step that opens none leaves nothing behind.
	 */
	public static void answering(java.util.function.Consumer<java.awt.Dialog> answer, Step step) throws Exception {
		boolean[] done = new boolean[1];
		edt(() -> {
			SwingUtilities.invokeLater(new Runnable() {
				@Override public void run() {
					if (done[0])
						return;
					for (java.awt.Window w : java.awt.Window.getWindows())
						if (w instanceof java.awt.Dialog && w.isShowing() && ((java.awt.Dialog) w).isModal()) {
							answer.accept((java.awt.Dialog) w);
							return;
						}
					SwingUtilities.invokeLater(this);
				}
			});
			try {
				step.run();
			} finally {
				done[0] = true;
			}
		});
	}

	/** Runs the step; returns the message of the option dialog that it showed, closed, or null. */
	public static String message(Step step) throws Exception {
		String[] message = new String[1];
		answering(d -> {
			message[0] = String.valueOf(find(d, javax.swing.JOptionPane.class, 0).getMessage());
			d.dispose();
		}, step);
		return message[0];
	}

	/** A mouse event of the given button at (x, y) of the component, as the toolkit sends it. */
	public static void mouse(Component c, int id, int x, int y, int button, boolean popup) {
		int mask = java.awt.event.InputEvent.getMaskForButton(button);
		c.dispatchEvent(new java.awt.event.MouseEvent(c, id, System.currentTimeMillis(),
				id == java.awt.event.MouseEvent.MOUSE_RELEASED || id == java.awt.event.MouseEvent.MOUSE_CLICKED ? 0 : mask,
				x, y, 1, popup, button));
	}

	/** Clicks the menu item on the event thread, as a user would. */
	public static void click(Editor editor, String menu, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> menuItem(editor.getJMenuBar(), menu, item).doClick());
	}

	/** All components of the given type under root, depth first. */
	public static <T> List<T> all(Component root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	public static <T> T find(Component root, Class<T> type, int index) {
		return all(root, type).get(index);
	}

	/** The editor beside the label of a property editor row, such as "price: ". */
	public static <T> T field(Component root, String label, Class<T> type) {
		for (javax.swing.JLabel l : all(root, javax.swing.JLabel.class))
			if (label.equals(l.getText())) {
				Container row = l.getParent();
				for (int i = 0; i < row.getComponentCount(); i++)
					if (row.getComponent(i) == l)
						return find(row.getComponent(i + 1), type, 0);
			}
		throw new AssertionError("no field " + label);
	}

	/** The button under root whose text is the given one. */
	public static AbstractButton button(Component root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** The item of a menu bar, by menu and item text. */
	public static JMenuItem menuItem(JMenuBar bar, String menu, String item) {
		for (int m = 0; m < bar.getMenuCount(); m++) {
			JMenu jm = bar.getMenu(m);
			if (jm.getText().equals(menu))
				for (int i = 0; i < jm.getItemCount(); i++)
					if (jm.getItem(i).getText().equals(item))
						return jm.getItem(i);
		}
		throw new AssertionError("no menu item " + menu + " > " + item);
	}

	private static <T> void collect(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, type, found);
	}
}
