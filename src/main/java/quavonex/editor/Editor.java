/*
 * Builds the main editor window: a scrollable map list beside a map editor, plus menus that open
 * separate data editor windows and act on the loaded game data object. Every component is created
 * once in the no-argument constructor, and setROM later hands the same data object to all of them,
 * so loading another file swaps data without rebuilding the window. The data editors are wired
 * through name listeners so renamed items, monsters and encounters reach the editors that show
 * them. The map list, the map chooser dialog and the game data are kept in step by the Map menu
 * actions.
 */
package quavonex.editor;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.editor.drawing.RawNPCGraphics;
import quavonex.editor.drawing.RawTileGraphics;
import quavonex.model.GameMap;
import quavonex.model.GameTileMap;
import quavonex.model.Saga2;
import quavonex.model.SaveException;

public class Editor extends JFrame {
    /**
     * List model that exposes the current game maps to the map selector as labels while keeping
     * the GameMap objects for lookup by row index.
     */
    private class MapSelectorModel extends AbstractListModel<String> {
        /**
         * Starts as an immutable empty list, so the selector shows no rows before any data is
         * loaded; setROM replaces it.
         */
        private List<GameMap> maps;

        public MapSelectorModel() {
            maps = Collections.emptyList();
        }

        @Override
        public int getSize() {
            return maps.size();
        }

        @Override
        public String getElementAt(int index) {
            // Each row's text is computed on demand from the map, so the label reflects the map's
            // state at repaint time.
            return Labels.describe(maps.get(index));
        }

        /**
         * Replaces the whole list and tells listeners in two steps: first that every old row is
         * gone, then that every new row exists, so the JList never holds indexes from the old list
         * against the new one.
         */
        public void setROM(Saga2 rom) {
            // The guard matters because an empty list would yield the interval 0 to -1, which is
            // not a valid range.
            if (getSize() > 0)
                fireIntervalRemoved(this, 0, getSize() - 1);
            maps = GameMap.getAll(rom);
            if (getSize() > 0)
                fireIntervalAdded(this, 0, getSize() - 1);
        }

        /**
         * Appends at the end, so the added row's index is the new size minus one; for example
         * three maps become four and rows 3 to 3 are reported as added.
         */
        public void addMap(GameMap map) {
            maps.add(map);
            fireIntervalAdded(this, getSize() - 1, getSize() - 1);
        }

        /**
         * Finds the map by equals and reports only that one row as removed; a map not in the list
         * is ignored and no event is fired.
         */
        public void removeMap(GameMap map) {
            int index = maps.indexOf(map);
            if (index >= 0) {
                maps.remove(index);
                fireIntervalRemoved(this, index, index);
            }
        }

        public GameMap getGameMapAt(int index) {
            return maps.get(index);
        }
    }

    /**
     * Base window title; setROM appends the loaded file's name to it, or restores it alone when
     * given null.
     */
    private static String NAME = "quavonex";

    /**
     * Opens the window with data already loaded; the final setMap(null) leaves the map editor
     * empty until the user picks a map from the list.
     */
    public Editor(Saga2 rom, Path path) {
        this();
        setROM(rom, path);
        map_editor.setMap(null);
    }

    /**
     * Reads the data from the file first, so a read failure throws IOException before any window
     * is built.
     */
    public Editor(Path path) throws IOException {
        this(new Saga2(path), path);
    }

    /**
     * Creates and wires every component, then shows the window with no data loaded; setROM must be
     * called before the Map, File Save and Assembly actions do anything.
     */
    public Editor() {
        List<Image> icons = new LinkedList<Image>();
        // Loads the icon at sizes 256, 128, 64 and 32, halving each pass and stopping once the
        // size falls below 32, so the platform can pick the best fit.
        for (int size = 256; size >= 32; size /= 2) {
            icons.add(
                Toolkit.getDefaultToolkit().createImage(
                    ClassLoader.getSystemResource(
                        new StringBuilder("quavonex/resource/icon/icon_").append(size).append(".png").toString()
                    )
                )
            );
        }
        setIconImages(icons);
        setTitle(NAME);

        /* Frames for drawing cycles */
        frame = new FrameCounter();
        /* Raw views of in-game graphics data */
        tiles = new RawTileGraphics();
        // These two graphics views are shared: tiles goes to the tile set editor and npc_gfx is
        // handed out through getRawNPCGraphics.
        npc_gfx = new RawNPCGraphics();

        /* Dialogs */
        map_chooser = new MapChooserDialog(this, frame);
        // Both dialogs share the same frame counter as the editors, so their drawing cycles stay
        // in step.
        tilemap_chooser = new TileMapChooserDialog(this, frame);

        final JPanel main = new JPanel();
        setContentPane(main);
        main.setLayout(new BorderLayout());

        /* Initialize displays */
        tile_map_monitor = new TileMapSpaceMonitor();
        map_selector_model = new MapSelectorModel();
        map_selector = new JList<String>(map_selector_model);
        // The listener reads map_editor only when an event fires, so it is fine that the field is
        // assigned a few lines later.
        map_selector.addListSelectionListener(
            new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Skips the intermediate events of a drag or multi-step change and acts only
                    // once the selection settles.
                    if (!e.getValueIsAdjusting()) {
                        int selection = map_selector.getMinSelectionIndex();
                        // A value of -1 means nothing is selected, in which case the map editor
                        // keeps whatever it was showing.
                        if (selection != -1) {
                            GameMap map = map_selector_model.getGameMapAt(selection);
                            map_editor.setMap(map);
                        }
                    }
                }
            }
        );
        map_editor = new MapEditor(this, frame);

        /* Assemble main layout */
        main.add(
            new JScrollPane(map_selector,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
            BorderLayout.LINE_START
        );
        main.add(map_editor, BorderLayout.CENTER);

        /* Main menu */
        JMenuBar menubar = new JMenuBar();
        JMenu filemenu = new JMenu("File");
        Action open = new AbstractAction("Open") {
            // One chooser is kept for the action's lifetime, starting in the working directory, so
            // later dialogs reopen in the folder last browsed.
            private JFileChooser fc = new JFileChooser(".");

            @Override
            public void actionPerformed(ActionEvent e) {
                int option = fc.showOpenDialog(main);
                if (option == JFileChooser.APPROVE_OPTION) {
                    // The current data is replaced only if the new file loads; on a read error the
                    // message is shown and the editor keeps its previous data and path.
                    Saga2 rom = null;
                    Path path = Paths.get(fc.getSelectedFile().getAbsolutePath());
                    try {
                        rom = new Saga2(path);
                    } catch (IOException err) {
                        rom = null;
                        JOptionPane.showMessageDialog(
                            Editor.this,
                            err.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE
                        );
                    }
                    if (rom != null)
                        setROM(rom, path);
                }
            }
        };
        // Writes the loaded data back; both failure kinds show their message in an error dialog
        // and leave the data loaded.
        Action save = new AbstractAction("Save") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (rom != null) {
                    try {
                        rom.save();
                    } catch (IOException err) {
                        JOptionPane.showMessageDialog(
                            Editor.this,
                            err.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE
                        );
                    } catch (SaveException err) {
                        JOptionPane.showMessageDialog(
                            Editor.this,
                            err.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE
                        );
                    }
                }
            }
        };
        filemenu.add(open);
        filemenu.add(save);
        menubar.add(filemenu);
        JMenu mapmenu = new JMenu("Map");
        Action mapProperties = new AbstractAction("Map Properties") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Works whether or not any data is loaded, leaving it to the map editor to decide
                // what the properties popup shows.
                map_editor.popupProperties();
            }
        };
        // Adds the map to the game data, then to the list model and to the map chooser so both
        // views offer it, and finally selects the new last row.
        Action mapAdd = new AbstractAction("Add Map") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (rom != null) {
                    GameMap map = GameMap.addMap(rom);
                    map_selector_model.addMap(map);
                    map_chooser.addMap(map);
                    // Selecting the row fires the selection listener, which opens the new map in
                    // the map editor.
                    map_selector.setSelectedIndex(map_selector_model.getSize() - 1);
                }
            }
        };
        // Removes the selected map from the game data and from both lists, then clears the map
        // editor so it no longer shows a map that has been removed.
        Action mapRemove = new AbstractAction("Remove Map") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (rom != null) {
                    // An index of -1 means no row is selected, so nothing is removed.
                    int index = map_selector.getSelectedIndex();
                    if (index >= 0) {
                        GameMap map = map_selector_model.getGameMapAt(index);
                        GameMap.removeMap(rom, map);
                        map_selector_model.removeMap(map);
                        map_chooser.removeMap(map);
                        map_editor.setMap(null);
                    }
                }
            }
        };
        mapmenu.add(mapProperties);
        mapmenu.add(mapAdd);
        mapmenu.add(mapRemove);
        menubar.add(mapmenu);
        JMenu datamenu = new JMenu("Data");
        Action doors = new AbstractAction("Door Editor") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Packing again before showing lets the window resize to content that may have
                // changed since it was built; closing only hides it, so its state survives
                // reopening.
                door_editor_frame.pack();
                door_editor_frame.setVisible(true);
            }
        };
        // The door editor gets the map chooser dialog, so it sees the same map list the Map menu
        // keeps up to date.
        door_editor = new DoorEditor(frame, map_chooser);
        door_editor_frame = new JFrame();
        door_editor_frame.setIconImages(getIconImages());
        door_editor_frame.setTitle("Door Editor");
        door_editor_frame.add(door_editor);
        door_editor_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        door_editor_frame.pack();
        Action tilesets = new AbstractAction("Tile Set Editor") {
            @Override
            public void actionPerformed(ActionEvent e) {
                tileset_editor_frame.pack();
                tileset_editor_frame.setVisible(true);
            }
        };
        tileset_editor = new TileSetEditor(frame, tiles);
        tileset_editor_frame = new JFrame();
        tileset_editor_frame.setIconImages(getIconImages());
        tileset_editor_frame.setTitle("Tile Set Editor");
        // Tile set, script and item editors are placed in their frames through getEditorComponent,
        // while the other editors are added to their frames directly.
        tileset_editor_frame.add(tileset_editor.getEditorComponent());
        tileset_editor_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        tileset_editor_frame.pack();
        Action scripts = new AbstractAction("Script Editor") {
            @Override
            public void actionPerformed(ActionEvent e) {
                script_editor_frame.pack();
                script_editor_frame.setVisible(true);
            }
        };
        script_editor = new ScriptEditor(this);
        script_editor_frame = new JFrame();
        script_editor_frame.setIconImages(getIconImages());
        script_editor_frame.setTitle("Script Editor");
        script_editor_frame.add(script_editor.getEditorComponent());
        script_editor_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        script_editor_frame.pack();
        Action items = new AbstractAction("Item Editor") {
            @Override
            public void actionPerformed(ActionEvent e) {
                item_editor_frame.pack();
                item_editor_frame.setVisible(true);
            }
        };
        item_editor = new ItemEditor();
        item_editor_frame = new JFrame();
        item_editor_frame.setIconImages(getIconImages());
        item_editor_frame.setTitle("Item Editor");
        item_editor_frame.add(item_editor.getEditorComponent());
        item_editor_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        item_editor_frame.pack();
        Action monsters = new AbstractAction("Monster Editor") {
            @Override
            public void actionPerformed(ActionEvent e) {
                monster_editor_frame.pack();
                monster_editor_frame.setVisible(true);
            }
        };
        monster_editor = new MonsterEditor();
        monster_editor_frame = new JFrame();
        monster_editor_frame.setIconImages(getIconImages());
        monster_editor_frame.setTitle("Monster Editor");
        monster_editor_frame.add(monster_editor);
        monster_editor_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        monster_editor_frame.pack();
        // Item names flow from the item editor to the monster editor here, and below to the shop
        // and script editors, so a renamed item shows up everywhere it is listed.
        item_editor.addItemNameListener(monster_editor.getItemNameListener());
        Action shops = new AbstractAction("Shop Editor") {
            @Override
            public void actionPerformed(ActionEvent e) {
                shop_editor_frame.pack();
                shop_editor_frame.setVisible(true);
            }
        };
        shop_editor = new ShopEditor();
        shop_editor_frame = new JFrame();
        shop_editor_frame.setIconImages(getIconImages());
        shop_editor_frame.setTitle("Shop Editor");
        shop_editor_frame.add(shop_editor);
        shop_editor_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        shop_editor_frame.pack();
        item_editor.addItemNameListener(shop_editor.getItemNameListener());
        Action encounters = new AbstractAction("Encounter Editor") {
            @Override
            public void actionPerformed(ActionEvent e) {
                encounter_editor_frame.pack();
                encounter_editor_frame.setVisible(true);
            }
        };
        encounter_editor = new EncounterEditor();
        encounter_editor_frame = new JFrame();
        encounter_editor_frame.setIconImages(getIconImages());
        encounter_editor_frame.setTitle("Encounter Editor");
        encounter_editor_frame.add(encounter_editor);
        encounter_editor_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        encounter_editor_frame.pack();
        // Monster names feed the encounter editor, the encounter set editor and the script editor.
        monster_editor.addMonsterNameListener(encounter_editor.getMonsterNameListener());
        Action encountersets = new AbstractAction("Encounter Set Editor") {
            @Override
            public void actionPerformed(ActionEvent e) {
                encounterset_editor_frame.pack();
                encounterset_editor_frame.setVisible(true);
            }
        };
        encounterset_editor = new EncounterSetEditor();
        encounterset_editor_frame = new JFrame();
        encounterset_editor_frame.setIconImages(getIconImages());
        encounterset_editor_frame.setTitle("Encounter Set Editor");
        encounterset_editor_frame.add(encounterset_editor);
        encounterset_editor_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        encounterset_editor_frame.pack();
        monster_editor.addMonsterNameListener(encounterset_editor.getMonsterNameListener());
        // Encounter names reach the encounter set editor; all these links are made before setROM
        // runs, so the first load already propagates names.
        encounter_editor.addEncounterNameListener(encounterset_editor.getEncounterNameListener());

        datamenu.add(doors);
        datamenu.add(tilesets);
        datamenu.add(scripts);
        datamenu.add(items);
        datamenu.add(monsters);
        datamenu.add(shops);
        datamenu.add(encounters);
        datamenu.add(encountersets);
        menubar.add(datamenu);
        monster_editor.addMonsterNameListener(script_editor.getMonsterNameListener());
        item_editor.addItemNameListener(script_editor.getItemNameListener());
        JMenu asmmenu = new JMenu("Assembly");
        Action disassemble = new AbstractAction("Disassemble") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses data_path, which setROM derives from the loaded file's location.
                if (rom != null)
                    Disassembler.disassemble(Editor.this, rom, data_path);
            }
        };
        asmmenu.add(disassemble);
        menubar.add(asmmenu);
        JMenu helpmenu = new JMenu("Help");
        Action manual = new AbstractAction("Manual") {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The manual is opened with the desktop's default handler, by a path relative
                    // to the working directory; on platforms without desktop support, or if
                    // opening fails, nothing happens.
                    if (Desktop.isDesktopSupported())
                        Desktop.getDesktop().open(new File("manual/index.html"));
                } catch (IOException ex) {
                    // open fail
                }
            }
        };
        Action about = new AbstractAction("About") {
            @Override
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(Editor.this,
                    "quavonex version 0.3.0\nMade by jdoe\nhttps://www.author.example",
                    "About",
                    JOptionPane.INFORMATION_MESSAGE);
            }
        };
        helpmenu.add(manual);
        helpmenu.add(about);
        menubar.add(helpmenu);
        setJMenuBar(menubar);

        // Packing sizes the window to its parts before it is shown; closing this main window exits
        // the application, unlike the editor windows, which only hide.
        pack();
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setVisible(true);
    }

    /**
     * Sets the title, then hands the same data object to every view, dialog and editor so they all
     * work on one shared instance; passing null resets the title to the base name.
     */
    public void setROM(Saga2 rom, Path path) {
        this.rom = rom;
        if (rom == null) {
            setTitle(NAME);
        } else {
            setTitle(
                new StringBuilder(NAME).append(" - ").append(rom.getName()).toString()
            );
        }
        map_editor.setROM(rom);
        tile_map_monitor.setROM(rom);
        map_selector_model.setROM(rom);
        tiles.setROM(rom);
        npc_gfx.setROM(rom);
        map_chooser.setROM(rom);
        tilemap_chooser.setROM(rom);
        door_editor.setROM(rom);
        tileset_editor.setROM(rom);
        script_editor.setROM(rom);
        item_editor.setROM(rom);
        monster_editor.setROM(rom);
        shop_editor.setROM(rom);
        encounter_editor.setROM(rom);
        encounterset_editor.setROM(rom);
        // Derives a sibling path for the disassembler's output; for a file at games/world.bin the
        // data path becomes games/world.bin.quavonex beside it.
        String data_dir_name = path.getFileName() + ".quavonex";
        data_path = path.resolveSibling(data_dir_name);
    }

    /**
     * Lets other editors refresh the tile map space display after they change a tile map.
     */
    public void updateTileMapSpace(GameTileMap tileMap) {
        tile_map_monitor.update(tileMap);
    }

    public RawNPCGraphics getRawNPCGraphics() {
        return npc_gfx;
    }

    /**
     * Returns the monitor's component so other views can embed the tile map space display.
     */
    public JComponent getTileMapSpace() {
        return tile_map_monitor.getEditorComponent();
    }

    public TileMapChooserDialog getTileMapChooser() {
        return tilemap_chooser;
    }

    /* Data */
    private Saga2 rom = null;
    /**
     * Shows tile map space usage; it is fed the data in setROM and refreshed through
     * updateTileMapSpace.
     */
    private TileMapSpaceMonitor tile_map_monitor;
    private MapSelectorModel map_selector_model;
    private JList<String> map_selector;
    private MapEditor map_editor;

    /* Frames for drawing cycles */
    private FrameCounter frame;
    /* Raw views of in-game graphics data */
    private RawTileGraphics tiles;
    private RawNPCGraphics npc_gfx;

    /* Dialogs */
    private MapChooserDialog map_chooser;
    private TileMapChooserDialog tilemap_chooser;

    /* Data editors */
    private JFrame door_editor_frame;
    private DoorEditor door_editor;
    private JFrame tileset_editor_frame;
    private TileSetEditor tileset_editor;
    private JFrame script_editor_frame;
    private ScriptEditor script_editor;
    private JFrame item_editor_frame;
    private ItemEditor item_editor;
    private JFrame monster_editor_frame;
    private MonsterEditor monster_editor;
    private JFrame shop_editor_frame;
    private ShopEditor shop_editor;
    private JFrame encounter_editor_frame;
    private EncounterEditor encounter_editor;
    private JFrame encounterset_editor_frame;
    private EncounterSetEditor encounterset_editor;

    /**
     * Stays null until the first setROM call, and is replaced each time a new file is loaded.
     */
    private Path data_path;
}
