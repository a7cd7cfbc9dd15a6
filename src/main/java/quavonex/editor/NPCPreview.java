/*
 * Draws a small animated preview of one NPC from the map's sprite set. A frame listener advances a
 * counter and repaints. Every eighth call turns the sprite to the next of four facings. NPCs with
 * TYPE3 animation are drawn with their own fixed facing.
 */
package quavonex.editor;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

import quavonex.editor.drawing.NPCGraphics;
import quavonex.model.AnimationType;
import quavonex.model.Facing;
import quavonex.model.GameMap;

@SuppressWarnings("serial")
public class NPCPreview extends JComponent {
	private GameMap map = null;
	private NPCGraphics npcs;
	private int npc_index = 0;
	private int facing_counter = 0;
	private int facing_index = 0;
	/**
	 * The facing order the preview cycles through while idle-animating.
	 */
	private Facing[] facings = { Facing.SOUTH, Facing.EAST, Facing.NORTH, Facing.WEST };

	public NPCPreview(FrameCounter frame, NPCGraphics npcs) {
		setDoubleBuffered(true);
		this.npcs = npcs;
		int width = 18, height = 18;
		Dimension size = new Dimension(width, height);
		setMinimumSize(size);
		setPreferredSize(size);
		frame.addListener(new FrameCounter.Listener(16) {
			@Override
			void OnFrame(int counter) {
				// After eight frame calls the facing advances, wrapping from WEST back to SOUTH
				// through the modulo.
				facing_counter++;
				if (facing_counter >= 8) {
					facing_counter -= 8;
					facing_index = (facing_index + 1) % facings.length;
				}
				repaint();
			}
		});
	}

	public void setMap(GameMap map) {
		this.map = map;
		repaint();
	}

	public void setNPCIndex(int npc_index) {
		this.npc_index = npc_index;
		repaint();
	}
	
	@Override
	public void paint(Graphics g) {
		// An index past the NPC count draws nothing, for example right after the last NPC is
		// deleted.
		if (map != null && npc_index < map.getNPCCount()) {
			Facing facing;
			if (map.getNPC(npc_index).getAnimationType() == AnimationType.TYPE3) {
				facing = map.getNPC(npc_index).getFacing();
			} else {
				facing = facings[facing_index];
			}
			// Drawn at offset 1,1 within the 18 by 18 component.
			npcs.drawNPC(g, npc_index, facing, 1, 1, NPCGraphics.Palette.NORMAL);
		}
	}
}
