/*
 * Hosts the map editing view: a toolbar, a scrollable tile map editor with its command list, and a
 * tile map space readout, plus a hidden popup window whose tabs edit the current map's properties,
 * triggers, NPC graphics and NPCs. setROM and setMap fan the loaded ROM and selected map out to
 * every sub-editor, both graphics caches and the space monitor, so all of them always show the
 * same map. The two tile map actions and the property commit listeners change the model directly
 * and then refresh the affected views.
 */
package quavonex.editor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import quavonex.editor.drawing.NPCGraphics;
import quavonex.editor.drawing.TileGraphics;
import quavonex.model.GameMap;
import quavonex.model.GameTileMap;
import quavonex.model.Saga2;

/** the component responsible for editing the maps within the ROM **/
public class MapEditor
extends JComponent
{
   /**
    * Order matters here: mapSpace is built before the trigger, NPC and NPC graphics editors that
    * receive it, and createMapProperties must run before mapProps is added as a tab.
    */
   public MapEditor(final Editor editor, FrameCounter frame)
   {
      setDoubleBuffered(true);

      // global actions
   
      newTileMapAction = new AbstractAction("New Tile Map") {
         public void actionPerformed(ActionEvent e) {
            // Does nothing until both a ROM and a map are loaded.
            if(rom != null && map != null) {
               GameTileMap tilemap = GameTileMap.addTileMap(rom);
               editor.getTileMapChooser().addTileMap(tilemap);
               // The new tile map is assigned straight through the property interface rather than
               // through mapProps, so the property fields are reloaded afterwards.
               GameMap.propertyTileMap().setPropertyValue(map, tilemap);
               tileMapEditor.updateTileMap(true);
               tileMapEditor.repaint(); 
               // The same map again reloads nothing, so the fields are cleared first.
               mapProps.refresh(null);
               mapProps.refresh(map);
               editor.updateTileMapSpace(tilemap);
            }
         }
      };
   
      deleteTileMapAction = new AbstractAction("Delete Tile Map") {
         public void actionPerformed(ActionEvent e) {
            if(rom != null && map != null) {
               GameTileMap tilemap = map.getTileMap();
            
               // The views are refreshed only when removeTileMap reports success; otherwise the
               // map and chooser are left as they were.
               if(GameTileMap.removeTileMap(rom, tilemap)) {
                  editor.getTileMapChooser().removeTileMap(tilemap);
                  tileMapEditor.updateTileMap(true);
                  tileMapEditor.repaint(); 
                  mapProps.refresh(null);
                  mapProps.refresh(map);
                  // The map's tile map is read again after removal, so the space readout reflects
                  // whatever tile map the map now holds.
                  editor.updateTileMapSpace(map.getTileMap());
               }
            }
         }
      };
   
      // create the rendering interfaces
      
      tileGraphics = new TileGraphics(frame);
      npcGraphics = new NPCGraphics(frame);
   
      // build the popup editor
      
      popupEditor = new JFrame();
      popupTabs = new JTabbedPane();	
   
      // The tile map editor receives this component, so it must not call back into fields assigned
      // later in this constructor.
      tileMapEditor = new TileMapEditor(editor, this, frame);
      mapSpace = new MapSpaceMonitor();
      triggerEditor = new TriggerEditor(this, mapSpace);
      npcEditor = new NPCEditor(this, mapSpace, frame);
      npcGfxEditor = new MapNPCGraphicsEditor(this, mapSpace, editor.getRawNPCGraphics());
      
      createMapProperties(editor, editor.getTileMapChooser());		
   
      popupEditor.setLayout(new BorderLayout());
      popupEditor.add(popupTabs, BorderLayout.CENTER);
    
      // The tab order fixes the indices used by the popup methods: 0 Properties, 1 Triggers, 2 NPC
      // GFX, 3 NPCs.
      popupTabs.addTab("Properties", mapProps);
      popupTabs.addTab("Triggers", triggerEditor);
      popupTabs.addTab("NPC GFX", npcGfxEditor.getEditorComponent());
      popupTabs.addTab("NPCs", npcEditor);
    
      popupEditor.add(mapSpace.getEditorComponent(), BorderLayout.PAGE_END);
   
      // configure the main component
   
      setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
   
      JPanel center = new JPanel(new BorderLayout());
   
      center.add(new JScrollPane(tileMapEditor), BorderLayout.CENTER);
      center.add(new JScrollPane(tileMapEditor.getCommandList(), 
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), 
         BorderLayout.LINE_END);
   
      JPanel tools = new JPanel();
    
      tools.setLayout(new BoxLayout(tools, BoxLayout.LINE_AXIS));
   
      JPanel tilepalette = new JPanel();
    
      tilepalette.setLayout(new BoxLayout(tilepalette, BoxLayout.LINE_AXIS));
      tilepalette.setBorder(BorderFactory.createEtchedBorder());
      tilepalette.add(tileMapEditor.getTilePalette());
    
      tools.add(tilepalette);
      tools.add(tileMapEditor.getToolPalette());
      tools.add(Box.createHorizontalGlue());
   
      JPanel textbar = new JPanel();
    
      textbar.setLayout(new BoxLayout(textbar, BoxLayout.LINE_AXIS));
      textbar.add(editor.getTileMapSpace());
   
      add(tools);
      add(center);
      add(textbar);
   
      // finish popup editor initialization
      
      popupEditor.setIconImages(editor.getIconImages());
      popupEditor.setTitle(NAME);
      // Closing only hides the window, so the same popup and its editors are reused by every later
      // popup call.
      popupEditor.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      popupEditor.pack();		
   }
	
   // component interface and misc.
	
   public void popupProperties()
   {	
      // Index 0 is the Properties tab; pack resizes the window to fit it before it is shown.
      popupTabs.setSelectedIndex(0);
      popupEditor.pack();
      popupEditor.setVisible(true);	
   }
	
   public void popupTrigger(int index)
   {
      // The popup opens only when the trigger editor accepts the index; otherwise nothing changes.
      if(triggerEditor.setTrigger(index)) {
         popupTabs.setSelectedIndex(1);
         popupEditor.pack();
         popupEditor.setVisible(true);	
      }
   }
	
   public void popupNPC(int index)
   {
      npcEditor.setNPC(index);
      // Index 3 is the NPCs tab; unlike popupTrigger, it is shown whatever setNPC does with the
      // index.
      popupTabs.setSelectedIndex(3);
      popupEditor.pack();
      popupEditor.setVisible(true);	
   }
   
	
   /**
    * The space monitor gets the ROM before setMap(null) runs, so its readout is computed against
    * the new ROM, and every editor is left with no map selected.
    */
   public void setROM(Saga2 rom)
   {
      this.rom = rom;
      mapSpace.setROM(rom);
      setMap(null);		
   }
	
   /**
    * A null map is allowed: the title falls back to the plain name and each sub-editor is handed
    * null.
    */
   public void setMap(GameMap map)
   {
      this.map = map;
   	
      if(map == null) {
         popupEditor.setTitle(NAME);
      }
      else {
         // For example, map 5 gives the title "Map Properties - map 5".
         popupEditor.setTitle(NAME + " - map " + map.getNumber());
      }
   	
      tileMapEditor.setMap(map);
      mapProps.refresh(map);
      triggerEditor.setMap(map);
      npcEditor.setMap(map);
      npcGfxEditor.setMap(map);
      tileGraphics.setMap(map);
      npcGraphics.setMap(map);
      mapSpace.update(map);
      
      popupEditor.pack();
   }
	
   /**
    * Tile graphics are rebuilt first so both repaints draw the new tiles in the editor and the
    * palette.
    */
   public void updateTiles()
   {
      tileGraphics.refresh();
      tileMapEditor.repaint();
      tileMapEditor.getTilePalette().repaint();
   }
	
   /**
    * Only the tile map editor is repainted, as NPCs are drawn there.
    */
   public void updateNPCs()
   {
      npcGraphics.refresh();
      tileMapEditor.repaint();
   }
	
   // accessors for components
	
   public TileGraphics getTileGraphics() 
   { return tileGraphics; }
	
   public NPCGraphics getNPCGraphics()
   { return npcGraphics; }
	
   public Action getNewTileMapAction() 
   { return newTileMapAction; }
	
   public Action getDeleteTileMapAction() 
   { return deleteTileMapAction; }
	
   // helper constructors
	
   private void createMapProperties(final Editor editor, TileMapChooserDialog tilemapChooser)
   {
      // Tile map changes reload the tile map editor and the space readout for the map's current
      // tile map.
      PropertyInterfaceListener<GameMap> tileMapListener = new PropertyInterfaceListener<GameMap>() {
         public void onCommit(GameMap obj) {
            tileMapEditor.updateTileMap(false);
            tileMapEditor.repaint();
            editor.updateTileMapSpace(obj.getTileMap());
         }
      };
	
      // Tile set, trigger tile count and animation speed commits all redraw tiles through
      // updateTiles.
      PropertyInterfaceListener<GameMap> tilesListener = new PropertyInterfaceListener<GameMap>() {
         public void onCommit(GameMap obj) {
            updateTiles();
         }
      };
      
      // The dangerous flag is the only property whose commit recomputes the space readout;
      // encounter set and rate have no listener.
      PropertyInterfaceListener<GameMap> spaceListener = new PropertyInterfaceListener<GameMap>() {
         public void onCommit(GameMap obj) {
            mapSpace.update(obj);
         }
      };
   
      // create the editors
   
      PropertyAdaptor adaptors[] = {
         new TileMapSelector<>("tile map: ", GameMap.propertyTileMap(), tilemapChooser).addCommitListener(tileMapListener),
         new IntegerEditor<>("tile set: ", GameMap.propertyTileSet()).addCommitListener(tilesListener),
         new IntegerEditor<>("trigger tile count: ", GameMap.propertyTriggerTileCount()).addCommitListener(tilesListener),
         new IntegerEditor<>("animation speed: ", GameMap.propertyAnimationSpeed()).addCommitListener(tilesListener),
         new BooleanEditor<>("dangerous: ", false, GameMap.propertyEncounterFlag()).addCommitListener(spaceListener),
         new IntegerEditor<>("encounter set: ", GameMap.propertyEncounterSet()),
         new IntegerEditor<>("encounter rate: ", GameMap.propertyEncounterRate()),
         };
   		
      // Assigned here instead of in the constructor body, so the constructor must call this method
      // before any code uses mapProps.
      mapProps = new PropertyEditor<GameMap>(null, null, adaptors);
   }
    	
   // member data
	
   private String NAME = "Map Properties";
	
   /**
    * Both stay null until setROM and setMap give them values; the actions check them before
    * acting.
    */
   private Saga2 rom;
   private GameMap map;
	
   private JFrame popupEditor;
   private JTabbedPane popupTabs;
	
   private TileMapEditor tileMapEditor;
   private TriggerEditor triggerEditor;
   private PropertyEditor<GameMap> mapProps;
   private NPCEditor npcEditor;
   private MapNPCGraphicsEditor npcGfxEditor;
   private MapSpaceMonitor mapSpace;
	
   private Action newTileMapAction;
   private Action deleteTileMapAction;
	
   private TileGraphics tileGraphics;
   private NPCGraphics npcGraphics;
}
