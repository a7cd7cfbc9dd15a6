/*
 * Drives the editor's Data windows the way a user would, then saves and rereads the image through
 * the model classes to check that the edits were written. open makes a blank image with one
 * changed byte and opens the editor on it. window opens an entry of the Data menu and returns that
 * window. set, rename, select and press act on a window's fields, lists and buttons through
 * Swing.edt. The tests also check that a name edited in one window reaches the lists of others,
 * that oversized monster inventories refuse the save, and that dumpAll prints monster stat bytes.
 * A combo box of facings is checked against keyboard and mouse picks.
 */
package quavonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quavonex.editor.Editor;
import quavonex.model.Characters;
import quavonex.model.Encounter;
import quavonex.model.EncounterSet;
import quavonex.model.Facing;
import quavonex.model.GameDoors;
import quavonex.model.GameString;
import quavonex.model.Item;
import quavonex.model.Monster;
import quavonex.model.Saga2;
import quavonex.model.Shop;
import quavonex.model.scripting.ScriptAssemblerException;

/** Jobs 15-19 and 24: the Item, Monster, Shop, Encounter and Encounter Set editors, and dumpAll. */
public class DataEditorsTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private Path path;
	private Editor editor;

	@After public void close() throws Exception {
		Swing.closeAll();
	}

	/** Opens the editor on a blank image whose encounter range 0 shows its first slot. */
	private void open() throws Exception {
		path = TestImages.blank(folder.getRoot().toPath(), "data.gb");
		byte[] bytes = Files.readAllBytes(path);
		// The byte sits at offset 0x2EF0 of bank 0xD, with banks counted in 0x4000-byte units as
		// elsewhere in these tests. The image is written back before Swing.open so the editor
		// reads the changed byte.
		bytes[0xD * 0x4000 + 0x2EF0] = 0x12;
		Files.write(path, bytes);
		editor = Swing.open(path);
	}

	private Window window(String title) throws Exception {
		Swing.click(editor, "Data", title);
		return Swing.window(title);
	}

	private static void set(Component root, String label, int value) throws Exception {
		// setValue puts the number straight into the field's value, so no typed text has to be
		// committed.
		Swing.edt(() -> Swing.field(root, label, JFormattedTextField.class).setValue(value));
	}

	private static void rename(Component root, String name) throws Exception {
		Swing.edt(() -> {
			JFormattedTextField field = Swing.field(root, "name: ", JFormattedTextField.class);
			// setText alone leaves the field's value unchanged. commitEdit parses the text into
			// the value, and it throws ParseException if the text does not parse.
			field.setText(name);
			field.commitEdit();
		});
	}

	private static String row(Component root, int list, int row) {
		// list is the index of the JList among those Swing.find finds under root. The row's text
		// is its element's String.valueOf.
		return String.valueOf(Swing.find(root, JList.class, list).getModel().getElementAt(row));
	}

	private static void select(Component root, int list, int row) throws Exception {
		Swing.edt(() -> Swing.find(root, JList.class, list).setSelectedIndex(row));
	}

	private static void press(Component root, String button) throws Exception {
		Swing.edt(() -> Swing.button(root, button).doClick());
	}

	@Test public void itemEditSurvivesSaveAndItsNameReachesMonsterAndShopLists() throws Exception {
		open();
		Window items = window("Item Editor");
		rename(items, "Sword");
		set(items, "price: ", 500);
		assertEquals("0: Sword", row(items, 0, 0));
		// The Monster Editor's list 1 puts text before the item name, so only the end is checked.
		// The Shop Editor's list 1 row carries two index prefixes.
		assertTrue(row(window("Monster Editor"), 1, 0).endsWith("0: Sword"));
		assertEquals("0: 0: Sword", row(window("Shop Editor"), 1, 0));
		Swing.click(editor, "File", "Save");

		Saga2 rom = new Saga2(path);
		Item sword = Item.get(rom, Item.Type.ITEM, 0);
		assertEquals("Sword", sword.getDescription());
		assertEquals(500, (int) Item.propertyPrice().getPropertyValue(sword));
		// Besides the model check, one byte of the saved file is read directly, at offset 0x2640
		// of bank 0xF.
		assertEquals((byte) 0xCC, Files.readAllBytes(path)[0xF * 0x4000 + 0x2640]);
		// a name that ends in an open "(" is refused at the "("
		assertEquals("at line 1, column 3: unmatched character \"(\"",
				assertThrows(ScriptAssemblerException.class, () -> new GameString(rom, "AB(")).getMessage());
	}

	@Test public void monsterShopAndEncounterEditsSurviveSaveAndMonsterNamesReachEncounters() throws Exception {
		open();
		Window monsters = window("Monster Editor");
		rename(monsters, "Slime");
		set(monsters, "hp: ", 120);
		// Two slots are added to the first monster and then slot row 0 is deleted. The net gain is
		// one slot, and the saved inventory size is expected to be 2.
		press(monsters, "New Slot");
		press(monsters, "New Slot");
		select(monsters, 1, 0);
		press(monsters, "Delete Slot");
		Window encounters = window("Encounter Editor");
		assertTrue(row(encounters, 0, 0), row(encounters, 0, 0).startsWith("0: Slime"));
		assertTrue(row(encounters, 1, 0), row(encounters, 1, 0).endsWith("0: Slime"));
		set(encounters, "music (A): ", 2);
		Window sets = window("Encounter Set Editor");
		// Row 2 of the set's slot list is selected, so the encounter field edits slot 2; after the
		// save this is read back through getSlot(2).
		select(sets, 1, 2);
		set(sets, "encounter: ", 3);
		assertTrue(row(sets, 1, 0), row(sets, 1, 0).endsWith("0: Slime"));
		Window shops = window("Shop Editor");
		// Shop 4, inventory row 1: the item field's 9 is read back through getInventorySlot(1).
		select(shops, 0, 4);
		select(shops, 1, 1);
		set(shops, "item: ", 9);
		Swing.click(editor, "File", "Save");

		Saga2 rom = new Saga2(path);
		Monster slime = Monster.get(rom, 0);
		assertEquals("Slime", slime.getDescription());
		assertEquals(120, (int) Monster.propertyHP().getPropertyValue(slime));
		assertEquals(2, slime.getInventorySize());
		assertEquals(2, (int) Encounter.propertyMusic(0).getPropertyValue(Encounter.get(rom, 0)));
		assertEquals(3, EncounterSet.get(rom, 0).getSlot(2).getEncounter(rom).getIndex());
		assertEquals(9, Shop.get(rom, 4).getInventorySlot(1).getItem(rom).getIndex());
	}

	@Test public void inventoriesOverTheSpaceRefuseSave() throws Exception {
		open();
		Window monsters = window("Monster Editor");
		Swing.edt(() -> {
			// 210 monsters times 7 new slots makes 1470 added slots. doClick(0) presses each
			// button with no hold time, which keeps the loop short.
			for (int m = 0; m < 210; m++) {
				Swing.find(monsters, JList.class, 0).setSelectedIndex(m);
				for (int s = 0; s < 7; s++)
					Swing.button(monsters, "New Slot").doClick(0);
			}
		});
		// The file is read before the refused save and compared after it, showing that the save
		// wrote nothing.
		byte[] before = Files.readAllBytes(path);
		assertEquals("Monster data is too large!",
				Swing.message(() -> Swing.menuItem(editor.getJMenuBar(), "File", "Save").doClick()));
		assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(path)));
	}

	@Test public void dumpAllPrintsEachMonsterWithItsStatBytes() throws Exception {
		Saga2 rom = new Saga2(TestImages.blank(folder.getRoot().toPath(), "dump.gb"));
		Monster slime = Monster.get(rom, 5);
		// Monster 5 gets a name and HP 0x123 through the model and is saved. dumpAll then runs on
		// a freshly loaded copy, so its output reflects what was written.
		Monster.propertyName().setPropertyValue(slime, new GameString(rom, "Slime"));
		Monster.propertyHP().setPropertyValue(slime, 0x123);
		rom.save();
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is redirected into a buffer with autoflush on, and restored in finally even
		// if dumpAll throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			Characters.get(new Saga2(folder.getRoot().toPath().resolve("dump.gb"))).dumpAll();
		} finally {
			System.setOut(out);
		}
		String[] lines = bytes.toString().split("\n");
		// 256 lines means one line per monster index, from 000 to 255.
		assertEquals(256, lines.length);
		// HP 0x123 appears low byte first as "23 01" in the third and fourth byte columns. The
		// last two byte columns are not fixed by this test.
		assertTrue(lines[5], lines[5].matches("005 Slime +~~ 00 00 23 01 00 00 00 00 [0-9a-f]{2} [0-9a-f]{2}"));
	}

	/**
	 * Presses Down on the combo box: the first press opens the popup at the selected value, the
	 * second moves on from there.
	 */
	private static void down(JComboBox<?> box) throws Exception {
		// Looks up the action that the combo box binds to the Down key and calls it directly, as a
		// key press would, without needing keyboard focus.
		Object down = box.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
		for (int press = 0; press < 2; press++)
			Swing.edt(() -> box.getActionMap().get(down).actionPerformed(new ActionEvent(box, ActionEvent.ACTION_PERFORMED, "")));
		// Closes the popup that the first press opened, so later steps start with it shut.
		Swing.edt(() -> box.setPopupVisible(false));
	}

	/** Opens the combo box's popup and clicks the row with the mouse. */
	private static void click(JComboBox<?> box, int row) throws Exception {
		Swing.edt(() -> {
			box.setPopupVisible(true);
			// The combo box UI's accessible child 0 is its popup; the popup's list gives the
			// bounds of the row to click.
			JList<?> list = ((ComboPopup) box.getUI().getAccessibleChild(box, 0)).getList();
			Rectangle cell = list.getCellBounds(row, row);
			// Moving over the row selects it in the popup list, and the release then commits that
			// row, as a real mouse click would.
			Swing.mouse(list, MouseEvent.MOUSE_MOVED, cell.x + 2, cell.y + 2, MouseEvent.BUTTON1, false);
			Swing.mouse(list, MouseEvent.MOUSE_RELEASED, cell.x + 2, cell.y + 2, MouseEvent.BUTTON1, false);
		});
	}

	@Test public void enumFieldPicksByKeyboardAndMouseReachEachDoor() throws Exception {
		open();
		Window doors = window("Door Editor");
		JComboBox<?> facing = Swing.field(doors, "facing: ", JComboBox.class);
		Swing.edt(() -> facing.setSelectedItem("WEST"));
		// The facing entries stand in the order SOUTH, NORTH, WEST, EAST, so WEST is index 2. Down
		// moves from WEST to EAST, which door 0 keeps.
		assertEquals(2, facing.getSelectedIndex());
		down(facing);
		assertEquals("EAST", facing.getSelectedItem());
		// each door shown starts at SOUTH; a pick equal to the last door's value must still apply
		select(doors, 0, 1);
		// Door 1 gets row 3, EAST, by mouse.
		click(facing, 3);
		select(doors, 0, 2);
		// Door 2 gets row 1, NORTH, by mouse.
		click(facing, 1);
		select(doors, 0, 3);
		// Door 3 is shown at SOUTH, and Down takes it to NORTH. That is the same value the
		// previous door was given, and it must still be applied.
		down(facing);
		Swing.click(editor, "File", "Save");
		GameDoors saved = GameDoors.get(new Saga2(path));
		// Door 4 is never touched and so stays SOUTH.
		assertEquals(List.of(Facing.EAST, Facing.EAST, Facing.NORTH, Facing.NORTH, Facing.SOUTH),
				List.of(saved.getDoor(0).getFacing(), saved.getDoor(1).getFacing(), saved.getDoor(2).getFacing(),
						saved.getDoor(3).getFacing(), saved.getDoor(4).getFacing()));
	}
}
