package quavonex.editor;

import quavonex.model.GameMap;
import quavonex.model.GameTileMap;

public class Labels
{
	private Labels() {}

	public static String describe(GameMap map)
	{
		return "map " + map.getNumber();
	}

	public static String describe(GameTileMap tilemap)
	{
		return "tilemap " + tilemap.getNumber();
	}
}
