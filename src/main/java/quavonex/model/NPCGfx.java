/*
 * Holds one NPC graphic number as a single byte, written back into the map bank by save, which
 * returns the next address. The property accepts 0 to COUNT−1 (0–70) and stores the value's low
 * byte directly in the field.
 */
package quavonex.model;

public class NPCGfx {
	public static final int COUNT = 71;
	
	private byte data;
	
	public NPCGfx() {
		data = 0;
	}
	
	public NPCGfx(int value) {
		data = (byte) value;
	}

	public int save(Saga2 rom, int addr) {
		return rom.writeByte(GameMap.BANK, addr, 0xff & data);
	}
	
	public static PropertyInterface<NPCGfx, Integer> propertyGraphic() {
		return new AbstractPropertyInterface<NPCGfx, Integer>() {
			@Override
			public boolean isValidPropertyValue(NPCGfx obj, Integer value) {
				if (value >= 0 && value < COUNT)
					return true;
				else
					return false;
			}

			@Override
			public Integer getPropertyValue(NPCGfx obj) {
				return obj.getGraphic();
			}

			@Override
			public void setPropertyValue(NPCGfx obj, Integer value) {
				obj.data = value.byteValue();
			}
		};
	}
	
    public int getGraphic() {
    	return 0xff & data;
    }
}
