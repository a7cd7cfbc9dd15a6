package quavonex;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/** Finds the components and menu items of the program's windows, as a user would reach them. */
public final class Swing {

	private Swing() {}

	/** All components of the given type under root, depth first. */
	public static <T> List<T> all(Component root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	public static <T> T find(Component root, Class<T> type, int index) {
		return all(root, type).get(index);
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
