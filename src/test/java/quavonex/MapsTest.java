/*
 * Drives the main window's map list, tile-map command list, drawing tools and property windows,
 * then saves and rereads the image through the model classes. Helpers open a test image with a
 * given number of maps and read list rows as text. Other helpers send clicks and drags, in
 * 16-pixel cells, to the tile map view and the palette. cell replays the command list on a fresh
 * tile map instance to find a cell's tile. Some tests build images directly through the model to
 * check save-time limits, the header checksum and drawing an NPC from bank 4.
 */
package quavonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quavonex.editor.CommandEditor;
import quavonex.editor.DoorEditor;
import quavonex.editor.Editor;
import quavonex.editor.NPCEditor;
import quavonex.editor.TileMapEditor;
import quavonex.editor.TilePalette;
import quavonex.editor.TriggerEditor;
import quavonex.model.Command;
import quavonex.model.GameDoors;
import quavonex.model.GameMap;
import quavonex.model.GameTileMap;
import quavonex.model.GameTileSet;
import quavonex.model.Saga2;
import quavonex.model.SaveException;

/** Jobs 1-13: the main window's maps and tile maps, and the Door and Tile Set editors. */
public class MapsTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private Path dir() {
		return folder.getRoot().toPath();
	}

	@After public void close() throws Exception {
		Swing.closeAll();
	}

	private Editor open(int maps) throws Exception {
		TestImages.withMaps(dir(), "maps.gb", maps);
		return Swing.open(dir().resolve("maps.gb"));
	}

	private static JList<?> mapList(Editor editor) {
		// The map list is the first JList found in the window and the command list is the second;
		// both helpers depend on that order.
		return Swing.find(editor, JList.class, 0);
	}

	private static JList<?> commandList(Editor editor) {
		return Swing.find(editor, JList.class, 1);
	}

	private static List<String> rows(JList<?> list) {
		// Copies the rows as their String.valueOf texts, so a whole list can be compared with
		// List.of.
		List<String> rows = new ArrayList<String>();
		ListModel<?> model = list.getModel();
		for (int i = 0; i < model.getSize(); i++)
			rows.add(String.valueOf(model.getElementAt(i)));
		return rows;
	}

	/** The map's cells as the program builds them: every command of the list replayed in order. */
	private static int cell(JList<?> commands, int x, int y) throws Exception {
		// A blank image in its own temporary directory supplies a tile map whose Instance starts
		// empty. The result therefore depends only on the commands applied to it, from START on.
		GameTileMap.Instance inst = GameTileMap.addTileMap(new Saga2(TestImages.blank(Files.createTempDirectory("cells"), "c.gb"))).new Instance();
		for (int i = 0; i < commands.getModel().getSize(); i++)
			((GameTileMap.Command) commands.getModel().getElementAt(i)).apply(inst);
		// packXY combines x and y into the single key that getTile takes.
		return inst.getTile(GameTileMap.packXY(x, y));
	}

	private static void select(JList<?> list, int index) throws Exception {
		Swing.edt(() -> list.setSelectedIndex(index));
	}

	private static int checksum(byte[] rom) {
		// This is the header global checksum: the sum of every byte except the two checksum bytes
		// at 0x14E and 0x14F, kept to 16 bits.
		int sum = 0;
		for (int i = 0; i < rom.length; i++)
			if (i != 0x14E && i != 0x14F)
				sum += rom[i] & 0xff;
		return sum & 0xffff;
	}

	@Test public void addedMapReachedByADoorSurvivesSave() throws Exception {
		Editor editor = open(1);
		// Add Map appends map 1 after the image's single map.
		Swing.click(editor, "Map", "Add Map");
		assertEquals(List.of("map 0", "map 1"), rows(mapList(editor)));

		Swing.click(editor, "Data", "Door Editor");
		Window doors = Swing.window("Door Editor");
		DoorEditor doorEditor = Swing.find(doors, DoorEditor.class, 0);
		// Door 5 is selected. Its "none" map button opens a dialog, where the handler picks row 1,
		// the added map, and presses Okay.
		select(Swing.find(doorEditor, JList.class, 0), 5);
		Swing.answering(d -> {
			pick(Swing.find(d, JList.class, 0), 1);
			Swing.button(d, "Okay").doClick();
		}, () -> Swing.button(doorEditor, "none").doClick());
		// The door editor's first formatted field is the door's x; after the save it is read back
		// as 17.
		Swing.edt(() -> Swing.find(doorEditor, JFormattedTextField.class, 0).setValue(17));
		Swing.click(editor, "File", "Save");

		byte[] bytes = Files.readAllBytes(dir().resolve("maps.gb"));
		// The stored checksum is big-endian: high byte at 0x14E, low byte at 0x14F.
		assertEquals(checksum(bytes), (bytes[0x14E] & 0xff) << 8 | (bytes[0x14F] & 0xff));
		Saga2 rom = new Saga2(dir().resolve("maps.gb"));
		assertEquals(2, GameMap.getAll(rom).size());
		GameMap map = GameDoors.get(rom).getDoor(5).getGameMap();
		assertNotNull(map);
		// Door 5 must point to a different map from door 0's, which means the added one.
		assertNotEquals(GameDoors.get(rom).getDoor(0).getGameMap(), map);
		assertEquals(17, GameDoors.get(rom).getDoor(5).getX());

		// a map added while the image has no tile map fails the save check, not the save
		Saga2 blank = new Saga2(TestImages.blank(dir(), "blank.gb"));
		GameMap.addMap(blank);
		try {
			blank.save();
			fail();
		} catch (SaveException e) {
			// The image has a map but no tile map, so the save throws SaveException, which names
			// map 0.
			assertEquals("Map 0 has no tile map!", e.getMessage());
		}
	}

	private static void pick(JList<?> list, int index) {
		// Sets the selection directly, for use inside code that the callers already pass to
		// Swing.edt or to the dialog handler.
		list.setSelectedIndex(index);
	}

	@Test public void removeMapWithACommandRowSelected() throws Exception {
		Editor editor = open(2);
		select(mapList(editor), 1);
		select(commandList(editor), 1);
		// Map 1 is removed while one of its command rows is selected. The removal must go through
		// and leave map 0 with an empty command list.
		Swing.click(editor, "Map", "Remove Map");
		assertEquals(List.of("map 0"), rows(mapList(editor)));
		assertEquals(0, commandList(editor).getModel().getSize());
	}

	@Test public void openAnotherImageReplacesTheMaps() throws Exception {
		Editor editor = open(3);
		select(mapList(editor), 0);
		select(commandList(editor), 1);
		TestImages.withMaps(dir(), "other.gb", 1);
		// The dialog handler picks other.gb in the file chooser and approves it. The title and
		// both lists must then show only the new image.
		Swing.answering(d -> {
			JFileChooser chooser = Swing.find(d, JFileChooser.class, 0);
			chooser.setSelectedFile(dir().resolve("other.gb").toFile());
			chooser.approveSelection();
		}, () -> Swing.menuItem(editor.getJMenuBar(), "File", "Open").doClick());
		assertEquals("quavonex - other.gb", editor.getTitle());
		assertEquals(List.of("map 0"), rows(mapList(editor)));
		assertEquals(0, commandList(editor).getModel().getSize());
	}

	private static void tool(Editor editor, String name) throws Exception {
		Swing.edt(() -> Swing.button(editor, name).doClick());
	}

	private static void click(Component c, int x, int y, int button) throws Exception {
		// Cells are 16 pixels wide and the +8 aims at a cell's centre, so cell (3, 4) is clicked
		// at pixel (56, 72).
		Swing.edt(() -> Swing.mouse(c, MouseEvent.MOUSE_CLICKED, x * 16 + 8, y * 16 + 8, button, false));
	}

	private static void drag(Component c, int x1, int y1, int x2, int y2) throws Exception {
		Swing.edt(() -> {
			// One press at the start cell, one drag event to the end cell, and a release there
			// give a shape tool its two corners.
			Swing.mouse(c, MouseEvent.MOUSE_PRESSED, x1 * 16 + 8, y1 * 16 + 8, MouseEvent.BUTTON1, false);
			Swing.mouse(c, MouseEvent.MOUSE_DRAGGED, x2 * 16 + 8, y2 * 16 + 8, MouseEvent.BUTTON1, false);
			Swing.mouse(c, MouseEvent.MOUSE_RELEASED, x2 * 16 + 8, y2 * 16 + 8, MouseEvent.BUTTON1, false);
		});
	}

	@Test public void drawingToolsInsertTheirCommandsAfterTheSelectedOne() throws Exception {
		Editor editor = open(1);
		select(mapList(editor), 0);
		JList<?> commands = commandList(editor);
		TileMapEditor view = Swing.find(editor, TileMapEditor.class, 0);
		TilePalette palette = Swing.find(editor, TilePalette.class, 0);
		// A map from TestImages.withMaps starts with these two commands.
		assertEquals(List.of("START", "CLEAR()=1,2"), rows(commands));

		// A left click on palette cell 5 picks tile 5 and a right click on cell 6 picks tile 6.
		// Commands list them as "=5,6", and tools that use one tile write only 5.
		click(palette, 5, 0, MouseEvent.BUTTON1);
		click(palette, 6, 0, MouseEvent.BUTTON3);
		tool(editor, "Tile");
		click(view, 3, 4, MouseEvent.BUTTON1);
		assertEquals("TILE(3,4)=5", rows(commands).get(2));
		assertEquals(5, cell(commands, 3, 4));

		tool(editor, "Line");
		drag(view, 10, 10, 14, 10);
		// Each shape tool adds two rows: "p=" with the start cell, then the shape command with the
		// end cell.
		assertEquals(List.of("p=10,10", "l=LINE(p,14,10)=5,6"), rows(commands).subList(3, 5));
		// The line from x 10 to x 14 gives cell (13, 10) tile 6.
		assertEquals(6, cell(commands, 13, 10));

		tool(editor, "Rectangle (Outline)");
		drag(view, 20, 20, 22, 22);
		tool(editor, "Rectangle (Filled)");
		drag(view, 30, 30, 31, 31);
		tool(editor, "Circle");
		drag(view, 40, 40, 42, 40);
		assertEquals(List.of("p=20,20", "RECT_OUT(p,22,22)=5,6", "p=30,30", "RECT_FILL(p,31,31)=5,6", "p=40,40",
				"CIRCLE(p,42,40)=5"), rows(commands).subList(5, 11));
		// Checks one cell each of the outline rectangle, the filled rectangle and the circle.
		assertEquals(5, cell(commands, 22, 20));
		assertEquals(6, cell(commands, 31, 30));
		assertEquals(5, cell(commands, 42, 40));

		// Inserted after the selected row, not at the end.
		select(commands, 1);
		tool(editor, "Flood");
		click(view, 50, 50, MouseEvent.BUTTON1);
		// With row 1 selected, the two Flood rows go in at 2 and 3 and push TILE down to 4.
		assertEquals(List.of("p=50,50", "FLOOD(p)=5"), rows(commands).subList(2, 4));
		assertEquals("TILE(3,4)=5", rows(commands).get(4));
		tool(editor, "Clear");
		click(view, 0, 0, MouseEvent.BUTTON1);
		// Clear lands at 4, so after the Flood insert the selection must be on the new row 3.
		assertEquals("CLEAR()=5,6", rows(commands).get(4));

		Swing.edt(() -> Swing.button(editor, "Condition").doClick());
		Swing.edt(() -> Swing.button(Swing.window("Condition"), "Okay").doClick());
		// Accepting the Condition dialog unchanged adds its default condition row at 5, after the
		// Clear.
		assertEquals("CONDITION 0 <= var0 <= 15", rows(commands).get(5));
	}

	@Test public void deletingCommandRowsSignalsTheRemovedRow() throws Exception {
		Editor editor = open(1);
		select(mapList(editor), 0);
		JList<?> commands = commandList(editor);
		tool(editor, "Clear");
		click(Swing.find(editor, TileMapEditor.class, 0), 0, 0, MouseEvent.BUTTON1);
		List<Integer> removed = new ArrayList<Integer>();
		// Records the index of every removal event, so the test can check that exactly row 2 is
		// signalled.
		commands.getModel().addListDataListener(new ListDataListener() {
			@Override public void intervalRemoved(ListDataEvent e) { removed.add(e.getIndex0()); }
			@Override public void intervalAdded(ListDataEvent e) { }
			@Override public void contentsChanged(ListDataEvent e) { }
		});
		select(commands, 2);
		Swing.edt(() -> {
			// The right-button press with the last flag set is expected to open a context menu;
			// the first item of every showing popup is then clicked.
			Swing.mouse(commands, MouseEvent.MOUSE_PRESSED, 2, 2, MouseEvent.BUTTON3, true);
			for (Window w : Window.getWindows())
				for (JPopupMenu popup : Swing.all(w, JPopupMenu.class))
					if (popup.isShowing())
						((JMenuItem) popup.getComponent(0)).doClick();
		});
		assertEquals(List.of(2), removed);
		// Removing row 2, the added Clear, leaves the two starting rows.
		assertEquals(List.of("START", "CLEAR()=1,2"), rows(commands));
	}

	private static JButton tileMapField(Editor editor) throws Exception {
		Swing.click(editor, "Map", "Map Properties");
		// The tile map field is the first JButton in Map Properties, and it shows the current tile
		// map's name.
		return Swing.find(Swing.window("Map Properties"), JButton.class, 0);
	}

	@Test public void newAndDeleteTileMapFollowInTheProperties() throws Exception {
		Editor editor = open(1);
		select(mapList(editor), 0);
		JButton field = tileMapField(editor);
		assertEquals("tilemap 0", field.getText());

		// New Tile Map gives the map a new tile map that holds only START.
		Swing.edt(() -> Swing.button(editor, "New Tile Map").doClick());
		assertEquals("tilemap 1", field.getText());
		assertEquals(List.of("START"), rows(commandList(editor)));

		// Delete Tile Map returns the map to tilemap 0 and its commands.
		Swing.edt(() -> Swing.button(editor, "Delete Tile Map").doClick());
		assertEquals("tilemap 0", field.getText());
		assertEquals(List.of("START", "CLEAR()=1,2"), rows(commandList(editor)));
	}

	@Test public void choosingTheSameTileMapAgainKeepsTheViewAndTools() throws Exception {
		Editor editor = open(1);
		select(mapList(editor), 0);
		JList<?> commands = commandList(editor);
		TileMapEditor view = Swing.find(editor, TileMapEditor.class, 0);
		select(commands, 1);
		JButton field = tileMapField(editor);
		// Clicking the field opens a picker. Pressing Okay without a change must not reset the
		// view, so the selected command index stays 1 and Clear goes in after row 1.
		Swing.answering(d -> Swing.button(d, "Okay").doClick(), field::doClick);
		assertEquals(1, view.getCommandIndex());
		tool(editor, "Clear");
		click(view, 0, 0, MouseEvent.BUTTON1);
		assertEquals(List.of("START", "CLEAR()=1,2", "CLEAR()=0"), rows(commands));
	}

	@Test public void triggersAFullNpcListAndNpcGraphicsSurviveSave() throws Exception {
		Editor editor = open(1);
		select(mapList(editor), 0);
		Swing.click(editor, "Map", "Map Properties");
		Window props = Swing.window("Map Properties");
		Swing.edt(() -> {
			Swing.button(props, "Add Trigger").doClick();
			Swing.button(props, "Add Graphic").doClick();
			// one press past the limit, which adds nothing
			for (int i = 0; i <= GameMap.NPC_MAX; i++)
				Swing.button(props, "Add NPC").doClick();
			// Selecting row 0 of the full NPC list must not disturb the rest of the block.
			NPCEditor npcs = Swing.find(props, NPCEditor.class, 0);
			pick(Swing.find(npcs, JList.class, 0), 0);
		});
		TriggerEditor triggers = Swing.find(props, TriggerEditor.class, 0);
		assertEquals(1, Swing.find(triggers, JList.class, 0).getModel().getSize());
		Swing.edt(() -> {
			pick(Swing.find(triggers, JList.class, 0), 0);
			CommandEditor command = Swing.find(triggers, CommandEditor.class, 0);
			// Choosing SHOP replaces the trigger command's sub-editors, so the shop field is
			// looked up only after this line.
			Swing.find(command, JComboBox.class, 0).setSelectedItem("SHOP");
			// the sub-editors stand in the order type, script, shop, ...
			Swing.find(command.getComponent(2), JFormattedTextField.class, 0).setValue(7);
		});
		Swing.click(editor, "File", "Save");

		GameMap map = GameMap.getAll(new Saga2(dir().resolve("maps.gb"))).get(0);
		assertEquals(1, map.getTriggerCount());
		assertEquals(Command.Type.SHOP, map.getTrigger(0).getCommand().getType());
		assertEquals(7, (int) Command.propertyShop().getPropertyValue(map.getTrigger(0).getCommand()));
		assertEquals(1, map.getNPCGfxCount());
		// There are NPC_MAX + 1 presses but only NPC_MAX NPCs after the save, so the last press
		// added none.
		assertEquals(GameMap.NPC_MAX, map.getNPCCount());
	}

	@Test public void tileSetEditSurvivesSave() throws Exception {
		Editor editor = open(1);
		Swing.click(editor, "Data", "Tile Set Editor");
		Window sets = Swing.window("Tile Set Editor");
		select(Swing.find(sets, JList.class, 0), 3);
		// In Tile Set Editor, the first formatted field of tile set 3 is its sprite 0, which is
		// read back as 42.
		Swing.edt(() -> Swing.find(sets, JFormattedTextField.class, 0).setValue(42));
		Swing.click(editor, "File", "Save");
		assertEquals(42, GameTileSet.get(new Saga2(dir().resolve("maps.gb")), 3).getSprite(0));
	}

	@Test public void npcGraphicWithBit7IsDrawnFromBank4() throws Exception {
		Path path = TestImages.blank(dir(), "npc.gb");
		byte[] bytes = Files.readAllBytes(path);
		// Fills the first 16 bytes of bank 4 with 0xff.
		java.util.Arrays.fill(bytes, 4 * 0x4000, 4 * 0x4000 + 0x10, (byte) 0xff);
		Files.write(path, bytes);
		Saga2 rom = new Saga2(path);
		// One tile map holding a Clear, one map using it and reached from door 0, an NPC graphic
		// with bit 7 set (0x80), and an NPC with sprite index 1 at cell (2, 2).
		GameTileMap.addTileMap(rom).commands.insertCommand(GameTileMap.getAll(rom).get(0).createClear(1, 1), 0);
		GameMap map = GameMap.addMap(rom);
		GameDoors.get(rom).getDoor(0).setGameMap(map);
		map.addNPCGfx(new quavonex.model.NPCGfx(0x80));
		quavonex.model.NPC npc = new quavonex.model.NPC();
		quavonex.model.NPC.propertySpriteIndex().setPropertyValue(npc, 1);
		quavonex.model.NPC.propertyX().setPropertyValue(npc, 2);
		quavonex.model.NPC.propertyY().setPropertyValue(npc, 2);
		map.addNPC(npc);
		rom.save();

		Editor editor = Swing.open(path);
		select(mapList(editor), 0);
		TileMapEditor view = Swing.find(editor, TileMapEditor.class, 0);
		// At 16 pixels per cell, 96 pixels covers cells 0 to 5. The NPC at (2, 2) covers pixels 32
		// to 47, and pixel 68 lies in the empty cell (4, 4).
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
		Swing.edt(() -> view.paint(image.getGraphics()));
		// Bank 4's tile is solid colour 3; a zero tile would leave the see-through highlight.
		assertNotEquals(image.getRGB(68, 68), image.getRGB(36, 36));
		// Matching neighbouring pixels inside the NPC cell show a solid fill rather than a
		// pattern.
		assertEquals(image.getRGB(36, 36), image.getRGB(37, 36));
		assertEquals(image.getRGB(36, 36), image.getRGB(36, 37));
	}

	@Test public void imageWhoseBankAStartsHighOpens() throws Exception {
		Path path = TestImages.blank(dir(), "high.gb");
		byte[] rom = Files.readAllBytes(path);
		// Script bank 2 with 0x59 empty scripts: its first byte is 0xB2.
		for (int i = 0; i < 0x59; i++) {
			// 0x59 two-byte entries take 0xB2 bytes. Each entry, stored low byte first as B2 40,
			// therefore points at 0x40B2, just past the table.
			rom[0xA * 0x4000 + 2 * i] = (byte) 0xB2;
			rom[0xA * 0x4000 + 2 * i + 1] = 0x40;
		}
		Files.write(path, rom);
		Saga2 saga = new Saga2(path);
		GameTileMap tilemap = GameTileMap.addTileMap(saga);
		// 0x1FFF SetCoords commands make the first tile map large; after a second tile map is
		// added and the image is saved, both must load again.
		for (int i = 0; i < 0x1FFF; i++)
			tilemap.commands.insertCommand(tilemap.createSetCoords(1, 1), 0);
		GameTileMap.addTileMap(saga).commands.insertCommand(tilemap.createClear(1, 2), 0);
		saga.save();
		assertEquals(2, GameTileMap.getAll(new Saga2(path)).size());
	}

	@Test public void tileMapSpaceIsCheckedInTheOrderSaveUses() throws Exception {
		Saga2 rom = new Saga2(TestImages.blank(dir(), "space.gb"));
		// Four tile maps with size / 2 commands each, for the given sizes; the save must fail with
		// the tile map size message.
		for (int size : new int[] {0x1001, 0x1001, 0x3001, 0x1801}) {
			GameTileMap tilemap = GameTileMap.addTileMap(rom);
			for (int i = 0; i < size / 2; i++)
				tilemap.commands.insertCommand(tilemap.createSetCoords(1, 1), 0);
		}
		try {
			rom.save();
			fail();
		} catch (SaveException e) {
			assertEquals("Tile map data is too large!", e.getMessage());
		}
	}
}
