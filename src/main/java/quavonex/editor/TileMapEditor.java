/*
 * Shows a tile map on a 64 by 64 grid of 16-pixel cells, rebuilt by replaying a list of drawing
 * commands, and turns mouse input into new commands. setMap and updateTileMap bind the command
 * list and a fresh replay instance, and setCommandIndex rebuilds that instance up to the selected
 * command. Each tool inserts its commands at commandIndex, moves the replay point to the index
 * that the insertion returns and selects that entry in the list. Shape tools first build a
 * PartialCommand whose preview instance paint draws over the real tiles until it is committed or
 * dropped. The tool and tile palettes live inside this component and read its tilemap, inst and
 * commandIndex directly.
 */
package quavonex.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.editor.drawing.NPCGraphics;
import quavonex.editor.drawing.TileGraphics;
import quavonex.model.Facing;
import quavonex.model.GameMap;
import quavonex.model.GameTileMap;
import quavonex.model.GameTileMap.Tool;
import quavonex.model.NPC;
import quavonex.model.PropertyInterface;

@SuppressWarnings("serial")
public class TileMapEditor extends JComponent implements Scrollable, MouseListener, MouseMotionListener {
	/**
	 * The full 64 by 64 cell grid in pixels, reported as minimum, preferred and maximum size so a
	 * scroll pane never stretches or shrinks it.
	 */
	private Dimension dimension;
	/**
	 * Visible area of 10 by 9 cells (160 by 144 pixels), also used as the block scroll step.
	 */
	private Dimension scrolldimension;
	private Editor editor;
	private MapEditor mapeditor;
	private GameMap map;
	private GameTileMap tilemap;
	private TileGraphics tiles;
	private NPCGraphics npcs;
	/**
	 * Replay target whose tiles and cursor coordinates are what paint shows; it reflects commands
	 * 0 through commandIndex.
	 */
	private GameTileMap.Instance inst;
	private int commandIndex;
	/**
	 * Shape being dragged, or null when no preview is active; paint overlays its tiles.
	 */
	private PartialCommand partial;
	private JList<GameTileMap.Command> list;
	private TilePalette tilePalette;
	private ToolPalette toolPalette;
	
	TileMapEditor(Editor editor, MapEditor mapeditor, FrameCounter frame){
		setDoubleBuffered(true);
		this.editor = editor;
		this.mapeditor = mapeditor;
		this.tiles = mapeditor.getTileGraphics();
		this.npcs = mapeditor.getNPCGraphics();
		this.tilePalette = new TilePalette(frame,tiles);
		this.toolPalette = new ToolPalette(mapeditor);
		
		list = new JList<GameTileMap.Command>();
		
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		
		dimension = new Dimension(1024,1024);
		scrolldimension = new Dimension(10*16,9*16);
		
		// Both frame callbacks only request a repaint.
		frame.addListener(new FrameCounter.Listener(16){
			void OnFrame(int frame) {
				repaint();
			}
		});
		frame.addListener(new FrameCounter.Listener(1) {
			void OnFrame(int frame) {
				repaint();
			}
		});
		
		Action listDelete = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if( tilemap != null ) {
					int firstIndex = list.getSelectedIndex();
					int indices[] = list.getSelectedIndices();
					// Removes from the highest selected index down, so earlier indices stay valid;
					// with {1, 3} selected, 3 goes first, then 1.
					for( int i = indices.length - 1; i >= 0; --i ) {
						tilemap.commands.removeCommand(indices[i]);
					}
					// Moves the selection to the entry before the first deleted one, or to 0; the
					// selection listener then replays up to it.
					list.setSelectedIndex(Math.max(firstIndex-1, 0));
					editor.updateTileMapSpace(tilemap);
				}
			}
		};
		
		final JPopupMenu listPopup = new JPopupMenu();
		listPopup.add(listDelete);
		
		list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// The lowest selected index drives the replay; with nothing selected it is -1, and
				// setCommandIndex then applies no commands.
				int i = list.getSelectionModel().getMinSelectionIndex();
				setCommandIndex(i);
			}
		});
		
		// The popup is checked on both press and release because platforms differ in which event
		// reports the popup trigger.
		list.addMouseListener(new MouseAdapter() {
			private void handle(MouseEvent e) {
				if(e.isPopupTrigger()) {
					listPopup.show(e.getComponent(),e.getX(),e.getY());
				}
			}
			@Override
			public void mousePressed(MouseEvent e) {
				handle(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				handle(e);
			}
		});
	}
	
	@Override
	public Dimension getMinimumSize() {
		return dimension;
	}
	
	@Override
	public Dimension getPreferredSize() {
		return dimension;
	}
	
	@Override
	public Dimension getMaximumSize() {
		return dimension;
	}
	
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return scrolldimension;
	}
	
	/**
	 * One cell per scroll step.
	 */
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,int orientation, int direction) {
		return 16;
	}
	
	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,int orientation, int direction) {
		// Any other orientation falls back to the one-cell step.
		switch( orientation ) {
		case SwingConstants.HORIZONTAL:
			return scrolldimension.width;
		case SwingConstants.VERTICAL:
			return scrolldimension.height;
		}
		return getScrollableUnitIncrement(visibleRect,orientation,direction);
	}
	
	@Override
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}
	
	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
	
	public void setMap(GameMap map) {
		// Compared by reference; the flag is passed on to updateTileMap.
		boolean mapChanged = (this.map != map);
		this.map = map;
		updateTileMap(mapChanged);
		
		tilePalette.setMap(map);
		tilePalette.repaint();
		
		// The parent is revalidated so the layout picks up the new map and palette.
		mapeditor.revalidate();
	}
	
	public void updateTileMap(boolean mapChanged) {
		// The list gets its new model first: the selection that this clears is replayed on the
		// previous tile map and instance, before they are replaced.
		if( map != null )
			list.setModel(map.getTileMap().commands);
		else {
			// A model borrowed from a throwaway empty list clears the command view when there is
			// no map.
			list.setModel(new JList<GameTileMap.Command>().getModel());
		}
		
		if( map != null ) {
			tilemap = map.getTileMap();
			inst = tilemap.new Instance();
		}
		else {
			tilemap = null;
			inst = null;
		}
		// Any preview built against the old map is dropped.
		partial = null;
		commandIndex = 0;
		
		// The fresh instance is replayed, so the view jumps to the end of the command list.
		if( tilemap != null ) {
			// With five commands this replays indices 0 through 4.
			setCommandIndex(tilemap.commands.getSize() - 1);
		}	
		
		editor.updateTileMapSpace(tilemap);
		
		list.invalidate();
	}
	
	/**
	 * Rebuilds inst from scratch: reset, then apply commands 0 through newIndex in order, stopping
	 * at the end of the list if newIndex is past it. Asking for the current index does nothing,
	 * which is why list.setSelectedIndex(commandIndex) after an insertion does not replay a second
	 * time when the listener fires.
	 */
	public void setCommandIndex(int newIndex) {
		if (commandIndex != newIndex) {
			inst.reset();
			for (int i = 0; i <= newIndex && i < tilemap.commands.getSize(); ++i) {
				tilemap.commands.getElementAt(i).apply(inst);
			}

			commandIndex = newIndex;
			repaint();
		}
	}
	
	public int getCommandIndex() {
		return commandIndex;
	}
	
	@Override
	public void paint(Graphics g) {
		if( map != null ) {
			int index = 0;
			// The current cursor cell gets a blue frame and the line end cell a red one; when both
			// are the same cell, blue wins.
			int blue = GameTileMap.packXY(inst.getCurrentX(), inst.getCurrentY());
			int red = GameTileMap.packXY(inst.getLineX(), inst.getLineY());

			// The loop counts index in row order, 64 cells per row, and compares it with packXY
			// results, so the frames only land where the packed coordinate matches that count.
			for( int y = 0; y < 1024; y += 16 ) {
				for( int x = 0; x < 1024; x += 16 ) {	
					// A preview cell other than -1 replaces the real tile; its value is masked to
					// the low five bits and drawn with the partial palette.
					if( partial != null && partial.partialInst.getTile(index) != -1 ) {
						tiles.drawTile(g,partial.partialInst.getTile(index) & 0x1f,x,y, TileGraphics.Palette.PARTIAL);
					}
					else {
						tiles.drawTile(g,inst.getTile(index),x,y);
					}
					if( index == blue ) {
						g.setColor(Color.BLUE);
						g.drawRect(x, y, 15, 15);
					}
					else if( index == red ) {
						g.setColor(Color.RED);
						g.drawRect(x, y, 15, 15);
					}
					++index;
				}
			}
			for( int npc_index = 0; npc_index < map.getNPCCount(); ++npc_index ) {
				NPC npc = map.getNPC(npc_index);
				Facing facing = npc.getFacing();
				// NPC positions are in cells, so they are scaled by 16 to pixels.
				int x = npc.getX() * 16;
				int y = npc.getY() * 16;
				
				npcs.drawNPC(g, npc_index, facing, x, y, NPCGraphics.Palette.HIGHLIGHT);
			}
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		if( map != null ) {
			int x = e.getX();
			int y = e.getY();
			// Pixel coordinates become cell coordinates by dividing by 16; clicks outside the 64
			// by 64 grid are ignored, so (100, 40) hits cell (6, 2).
			if (x >= 0 && y >= 0) {
				x /= 16;
				y /= 16;
				if (x < 64 && y < 64) {
					int index = GameTileMap.packXY(x, y);
					int ptile = tilePalette.getTile1();
					if (SwingUtilities.isLeftMouseButton(e)) {
						// Only the low byte of the stored tile is compared with the palette tile
						// and passed to the trigger checks.
						int tile = 0xff & inst.getTile(index);
						Tool tool = toolPalette.getSelectedTool();
						switch (tool) {
						// shape tools are handled in mousePressed/mouseReleased
						case LINE:
						case RECTANGLE_OUTLINE:
						case RECTANGLE_FILLED:
						case CIRCLE:
							break;
						case FLOOD: {
							GameTileMap.Command cmds[];
							// When the click is on the cursor cell, the flood needs no move first;
							// otherwise a set-coords command precedes it, so two commands are
							// inserted.
							if (x == inst.getCurrentX() && y == inst.getCurrentY()) {
								cmds = new GameTileMap.Command[1];
								cmds[0] = tilemap.createFlood(tilePalette.getTile1());
							} else {
								GameTileMap.Command cmd1 = tilemap.createSetCoords(x, y);
								GameTileMap.Command cmd2 = tilemap.createFlood(tilePalette.getTile1());

								cmds = new GameTileMap.Command[2];
								cmds[0] = cmd1;
								cmds[1] = cmd2;
							}

							// The index returned by the insertion becomes the replay point, then
							// the list selection follows it.
							setCommandIndex(tilemap.commands.insertCommands(cmds, commandIndex));
							editor.updateTileMapSpace(tilemap);
							list.setSelectedIndex(commandIndex);
							repaint();
							break;
						}
						case CLEAR: {
							GameTileMap.Command cmd = tilemap.createClear(tilePalette.getTile1(), tilePalette.getTile2());

							setCommandIndex(tilemap.commands.insertCommand(cmd, commandIndex));
							editor.updateTileMapSpace(tilemap);
							list.setSelectedIndex(commandIndex);
							repaint();
							break;
						}
						case TRIGGER:
							// A trigger tile on the map is numbered by how many trigger tiles come
							// before it in the loop's row order; with two earlier ones it opens
							// trigger 2. Indices past the map's trigger count open nothing.
							if (map.isTriggerTile(tile)) {
								int trigger_index = 0;
								for (int tindex = 0; tindex < index; ++tindex) {
									if (map.isTriggerTile(inst.getTile(tindex)))
										++trigger_index;
								}
								if (trigger_index < map.getTriggerCount()) {
									mapeditor.popupTrigger(trigger_index);
								}
							} else if (map.getTileSet().isTrigger(tile)) {
								int trigger_index = map.getTileSet().getTriggerIndex(tile);
								if (trigger_index < map.getTriggerCount()) {
									mapeditor.popupTrigger(trigger_index);
								}
							}
							break;
						case NPC:
							// Opens the first NPC standing on the clicked cell, if there is one.
							for (int npc_index = 0; npc_index < map.getNPCCount(); ++npc_index) {
								NPC npc = map.getNPC(npc_index);
								if (npc.getX() == x && npc.getY() == y) {
									mapeditor.popupNPC(npc_index);
									break;
								}
							}
							break;
						default:
							// Clicking a cell that already holds the palette tile adds no command,
							// so repeated clicks do not fill the list with duplicates.
							if (tile != ptile) {
								GameTileMap.Command cmd = tilemap.createSetSingle(x, y, ptile);

								setCommandIndex(tilemap.commands.insertCommand(cmd, commandIndex));
								editor.updateTileMapSpace(tilemap);
								list.setSelectedIndex(commandIndex);
								repaint();
							}
							break;
						}
					}
				}
			}
		}
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		if( map != null ) {
			int x = e.getX();
			int y = e.getY();
			if (x >= 0 && y >= 0) {
				x /= 16;
				y /= 16;
				if (x < 64 && y < 64) {
					if (SwingUtilities.isLeftMouseButton(e)) {
						Tool tool = toolPalette.getSelectedTool();
						switch (tool) {
						case LINE:
						case RECTANGLE_OUTLINE:
						case RECTANGLE_FILLED:
						case CIRCLE:
							// A shape starts at the cell where the button goes down; a press while
							// a preview still exists ends it there and commits it.
							if (partial == null) {
								partial = new PartialCommand(tilemap, x, y, tool);
							} else {
								partial.update(x, y);
								partial.commit();
								partial = null;
							}
							break;
						case TILE:
						case FLOOD:
						case CLEAR:
						case TRIGGER:
						case NPC:
						default:
							break;
						}
					}
				}
			}
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		if( map != null ) {
			int x = e.getX();
			int y = e.getY();
			if (x >= 0 && y >= 0) {
				x /= 16;
				y /= 16;
				if (x < 64 && y < 64) {
					Tool tool = toolPalette.getSelectedTool();
					switch (tool) {
					case LINE:
					case RECTANGLE_OUTLINE:
					case RECTANGLE_FILLED:
					case CIRCLE:
						// Releasing the button finishes the shape at the release cell and inserts
						// its commands.
						if (partial != null) {
							partial.update(x, y);
							partial.commit();
							partial = null;
						}
						break;
					case TILE:
					case FLOOD:
					case CLEAR:
					case TRIGGER:
					case NPC:
					default:
						break;
					}
				}
			}
			// A preview left over, for example from a release outside the grid or after the tool
			// changed, is thrown away without being committed.
			if (partial != null) {
				partial = null;
				repaint();
			}
		}
	}
	
	@Override
	public void mouseEntered(MouseEvent e) {}
	
	@Override
	public void mouseExited(MouseEvent e) {}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		if( map != null ) {
			int x = e.getX();
			int y = e.getY();
			if (x >= 0 && y >= 0) {
				x /= 16;
				y /= 16;
				// Dragging only moves the preview's end cell; nothing is inserted until release.
				if (x < 64 && y < 64 && partial != null) {
					partial.update(x, y);
				}
			}
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {}
	
	public JComponent getCommandList() {
		return list;
	}
	
	public JComponent getTilePalette() {
		return tilePalette;
	}
	
	public JComponent getToolPalette() {
		return toolPalette;
	}
	
	/**
	 * Builds the commands for one shape from a fixed anchor (x1, y1) to a moving end (x2, y2) and
	 * draws them into a private instance for preview. commit inserts them into the real command
	 * list at commandIndex.
	 */
	public class PartialCommand {
		private GameTileMap tilemap;
		private GameTileMap.Instance partialInst;
		private int x1,y1,x2,y2;
		private Tool tool;
		private GameTileMap.Command cmds[];
		
		public PartialCommand(GameTileMap tilemap,int x,int y,Tool tool) {
			this.tilemap = tilemap;
			partialInst = tilemap.new Instance();
			x1 = x;
			y1 = y;
			// -1 never matches a cell, so the update call below always builds the commands.
			x2 = -1;
			y2 = -1;
			this.tool = tool;
			update(x,y);
		}
		
		public void update(int x,int y) {
			// Moving within the same cell keeps the commands already built.
			if( x2 == x && y2 == y ) return;
			x2 = x;
			y2 = y;
			switch( tool ) {
			case LINE:
				// Starting at the cursor cell needs only a line command; starting at the line end
				// continues the previous line; any other anchor needs a set-coords command first.
				if( x1 == inst.getCurrentX() && y1 == inst.getCurrentY() ) {
					cmds = new GameTileMap.Command[1];
					cmds[0] = tilemap.createLine(x,y,tilePalette.getTile1(),tilePalette.getTile2());
				}
				else if( x1 == inst.getLineX() && y1 == inst.getLineY() ) {
					cmds = new GameTileMap.Command[1];
					cmds[0] = tilemap.createLineContinue(x,y,tilePalette.getTile1(),tilePalette.getTile2());
				}
				else {
					GameTileMap.Command cmd1 = tilemap.createSetCoords(x1,y1);
					GameTileMap.Command cmd2 = tilemap.createLine(x,y,tilePalette.getTile1(),tilePalette.getTile2());
					
					cmds = new GameTileMap.Command[2];
					cmds[0] = cmd1;
					cmds[1] = cmd2;
				}
				break;
			case RECTANGLE_OUTLINE: {
				int tile1 = tilePalette.getTile1();
				int tile2 = tilePalette.getTile2();
				
				// When the drag goes left or up, the two tiles are swapped if the summed leftward
				// and upward distance is odd; anchor (5, 3) dragged to (2, 3) gives 3, so tile2
				// becomes the first tile.
				int adjust = 0;
				if( x < x1 ) adjust+=(x1-x);
				if( y < y1 ) adjust+=(y1-y);
				if( adjust%2 == 1 ) {
					int temp = tile1;
					tile1 = tile2;
					tile2 = temp;
				}
				if( x1 == inst.getCurrentX() && y1 == inst.getCurrentY() ) {
					cmds = new GameTileMap.Command[1];
					cmds[0] = tilemap.createRectangleOutline(x, y, tile1, tile2);
				}
				else {
					GameTileMap.Command cmd1 = tilemap.createSetCoords(x1,y1);
					GameTileMap.Command cmd2 = tilemap.createRectangleOutline(x,y,tile1,tile2);
					
					cmds = new GameTileMap.Command[2];
					cmds[0] = cmd1;
					cmds[1] = cmd2;
				}
				break;
			}
			case RECTANGLE_FILLED: {
				int tile1 = tilePalette.getTile1();
				int tile2 = tilePalette.getTile2();
				
				int adjust = 0;
				if( x < x1 ) adjust+=(x1-x);
				if( y < y1 ) adjust+=(y1-y);
				if( adjust%2 == 1 ) {
					int temp = tile1;
					tile1 = tile2;
					tile2 = temp;
				}
				if( x1 == inst.getCurrentX() && y1 == inst.getCurrentY() ) {
					cmds = new GameTileMap.Command[1];
					cmds[0] = tilemap.createRectangleFilled(x, y, tile1, tile2);
				}
				else {
					GameTileMap.Command cmd1 = tilemap.createSetCoords(x1,y1);
					GameTileMap.Command cmd2 = tilemap.createRectangleFilled(x,y,tile1,tile2);
					
					cmds = new GameTileMap.Command[2];
					cmds[0] = cmd1;
					cmds[1] = cmd2;
				}
				
				break;
			}
			case CIRCLE:
				if( x1 == inst.getCurrentX() && y1 == inst.getCurrentY() ) {
					cmds = new GameTileMap.Command[1];
					cmds[0] = tilemap.createCircle(x,y,tilePalette.getTile1());
				}
				else {
					GameTileMap.Command cmd1 = tilemap.createSetCoords(x1,y1);
					GameTileMap.Command cmd2 = tilemap.createCircle(x,y,tilePalette.getTile1());
					
					cmds = new GameTileMap.Command[2];
					cmds[0] = cmd1;
					cmds[1] = cmd2;
				}
				break;
			default:
				break;
			}
			// The preview starts from a state the overlay does not draw and copies inst's
			// coordinates, so commands that start at the cursor land where they would in the real
			// replay.
			partialInst.resetTransparent();
			partialInst.copyAllCoordinates(inst);
			for( GameTileMap.Command cmd : cmds ) {
				cmd.apply(partialInst);
			}
			repaint();
		}
		
		public void commit() {
			// Inserts at the current replay point, as the single-click tools do.
			setCommandIndex(tilemap.commands.insertCommands(cmds, commandIndex));
			editor.updateTileMapSpace(tilemap);
			list.setSelectedIndex(commandIndex);
		}
	}
	
	/**
	 * Holds the three values for a condition command while the condition window edits them,
	 * starting with variable 0 and a range of 0 to 15.
	 */
	private static class Condition {
		public int variable;
		public int min;
		public int max;
		
		public Condition() {
			variable = 0;
			min = 0;
			max = 15;
		}
		
		/**
		 * Each property accessor reads and writes one field and accepts only values from 0 to 15.
		 */
		public static PropertyInterface<Condition, Integer> propertyVariable() {
			return new PropertyInterface<Condition, Integer>() {
				@Override
				public Integer getPropertyValue(Condition obj) {
					return obj.variable;
				}
				
				@Override
				public void setPropertyValue(Condition obj, Integer value) {
					obj.variable = value;
				}
				
				@Override
				public boolean isValidPropertyValue(Condition obj, Integer value) {
					if( value >= 0 && value <= 15 )
						return true;
						
					return false;
				}
				
				@Override
				public boolean isPropertyEnabled(Condition obj) { return true; }
			};
		}
		
		public static PropertyInterface<Condition, Integer> propertyMin() {
			return new PropertyInterface<Condition, Integer>() {
				@Override
				public Integer getPropertyValue(Condition obj) {
					return obj.min;
				}
				
				@Override
				public void setPropertyValue(Condition obj, Integer value) {
					obj.min = value;
				}
				
				@Override
				public boolean isValidPropertyValue(Condition obj, Integer value) {
					if( value >= 0 && value <= 15 )
						return true;
						
					return false;
				}
				
				@Override
				public boolean isPropertyEnabled(Condition obj) { return true; }
			};
		}
		
		public static PropertyInterface<Condition, Integer> propertyMax() {
			return new PropertyInterface<Condition, Integer>() {
				@Override
				public Integer getPropertyValue(Condition obj) {
					return obj.max;
				}
				
				@Override
				public void setPropertyValue(Condition obj, Integer value) {
					obj.max = value;
				}
				
				@Override
				public boolean isValidPropertyValue(Condition obj, Integer value) {
					if( value >= 0 && value <= 15 )
						return true;
						
					return false;
				}
				
				@Override
				public boolean isPropertyEnabled(Condition obj) { return true; }
			};
		}
	}
	
	/**
	 * Radio buttons choose the tool that the mouse handlers read through getSelectedTool. The
	 * condition button opens a separate window whose Okay button inserts a condition command.
	 */
	public class ToolPalette extends JPanel {
		private JRadioButton tile;
		private JRadioButton line;
		private JRadioButton rectangle_outline;
		private JRadioButton rectangle_filled;
		private JRadioButton circle;
		private JRadioButton flood;
		private JRadioButton clear;
		private JRadioButton trigger;
		private JRadioButton npc;
		private Condition currentCondition;
		
		@Override
		public void invalidate() {
			super.invalidate();
		}
		
		public ToolPalette(MapEditor mapeditor) {
			final ButtonGroup buttons = new ButtonGroup();
			setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
			
			final JPanel row1 = new JPanel();
			final JPanel row2 = new JPanel();
			final JPanel row3 = new JPanel();
			
			row1.setLayout(new BoxLayout(row1,BoxLayout.LINE_AXIS));
			row2.setLayout(new BoxLayout(row2,BoxLayout.LINE_AXIS));
			row3.setLayout(new BoxLayout(row3,BoxLayout.LINE_AXIS));
			
			tile = new JRadioButton("Tile");
			line = new JRadioButton("Line");
			rectangle_outline = new JRadioButton("Rectangle (Outline)");
			rectangle_filled = new JRadioButton("Rectangle (Filled)");
			circle = new JRadioButton("Circle");
			flood = new JRadioButton("Flood");
			clear = new JRadioButton("Clear");
			trigger = new JRadioButton("Trigger");
			npc = new JRadioButton("NPC");
			
			buttons.add(tile);
			buttons.add(line);
			buttons.add(rectangle_outline);
			buttons.add(rectangle_filled);
			buttons.add(circle);
			buttons.add(flood);
			buttons.add(clear);
			buttons.add(trigger);
			buttons.add(npc);
			
			final JFrame conditionEditor = new JFrame();
			conditionEditor.setIconImages(editor.getIconImages());
			conditionEditor.setTitle("Condition");
			conditionEditor.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			final JPanel conditionPanel = new JPanel();
			conditionEditor.setContentPane(conditionPanel);
			conditionPanel.setLayout(new BorderLayout());
			
			// The three editors are typed for Condition, so the unchecked cast below only narrows
			// the array's declared type.
			PropertyAdaptor<?>[] adaptors = {
					new IntegerEditor<Condition>("variable: ",Condition.propertyVariable()),
					new IntegerEditor<Condition>("min: ",Condition.propertyMin()),
					new IntegerEditor<Condition>("max: ",Condition.propertyMax()),
			};
			@SuppressWarnings("unchecked")
			PropertyAdaptor<Condition>[] conditionAdaptors = (PropertyAdaptor<Condition>[]) adaptors;
			// The editor starts with no object; the Condition button gives it one through refresh.
			final PropertyEditor<Condition> conditionProps = new PropertyEditor<Condition>(null, null, conditionAdaptors);
			conditionPanel.add(conditionProps, BorderLayout.CENTER);
			
			JPanel conditionButtons = new JPanel();
			JButton conditionOkay = new JButton(new AbstractAction("Okay") {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if( tilemap != null ) {
						// Nothing is inserted unless a condition is being edited; the edited
						// values are committed into it before the command is built.
						if( currentCondition != null ) {
							conditionProps.commit();
							GameTileMap.Command cmd = tilemap.createCondition(
									currentCondition.variable,
									currentCondition.min,
									currentCondition.max);
							setCommandIndex(tilemap.commands.insertCommand(cmd,commandIndex));
							editor.updateTileMapSpace(tilemap);
							list.setSelectedIndex(commandIndex);
							// Clearing the condition and the editor lets the next Condition press
							// start again from the default values.
							currentCondition = null;
							conditionEditor.setVisible(false);
							conditionProps.refresh(null);
	
						}
					}
				}
			});
			
			JButton conditionCancel = new JButton(new AbstractAction("Cancel") {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					currentCondition = null;
					conditionEditor.setVisible(false);
					conditionProps.refresh(null);
				}
			});
			
			conditionPanel.add(conditionButtons,BorderLayout.PAGE_END);
			conditionButtons.add(conditionOkay);
			conditionButtons.add(conditionCancel);
			
			conditionEditor.pack();
			
			final JButton condition = new JButton(new AbstractAction("Condition") {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if( tilemap != null ) {
						// A condition that is still pending is kept, so reopening the window after
						// closing it keeps its edits.
						if( currentCondition == null ) {
							currentCondition = new Condition();
							conditionProps.refresh(currentCondition);
						}
						conditionEditor.setVisible(true);
					}
				}
			}) {
				@Override
				public void paint(Graphics g) {
					super.paint(g);
				}
			};
			final JButton newTileMap = new JButton(mapeditor.getNewTileMapAction());
			final JButton deleteTileMap = new JButton(mapeditor.getDeleteTileMapAction());
			
			row1.add(tile);
			row1.add(line);
			row1.add(rectangle_outline);
			row1.add(rectangle_filled);
			row1.add(circle);
			row1.add(flood);
			row1.add(clear);
			row1.add(Box.createHorizontalGlue());
			
			row2.add(trigger);
			row2.add(npc);
			row2.add(condition);
			row2.add(Box.createHorizontalGlue());
			row3.add(newTileMap);
			row3.add(deleteTileMap);
			row3.add(Box.createHorizontalGlue());
			
			add(row1);
			add(row2);
			add(row3);
		}
		
		/**
		 * Buttons are checked in a fixed order; no button is selected at start, so TILE is the
		 * fallback until the user picks one.
		 */
		public Tool getSelectedTool() {
			if( tile.isSelected() )
				return Tool.TILE;
			if( line.isSelected() )
				return Tool.LINE;
			if( rectangle_outline.isSelected() )
				return Tool.RECTANGLE_OUTLINE;
			if( rectangle_filled.isSelected() )
				return Tool.RECTANGLE_FILLED;
			if( circle.isSelected() )
				return Tool.CIRCLE;
			if( flood.isSelected() )
				return Tool.FLOOD;
			if( clear.isSelected() )
				return Tool.CLEAR;
			if( trigger.isSelected() )
				return Tool.TRIGGER;
			if( npc.isSelected() )
				return Tool.NPC;
				
			return Tool.TILE;
		}
	}
}
