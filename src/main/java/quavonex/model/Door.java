/*
 * Holds one four-byte door record from the doors bank: a word pointing at a destination map, then
 * two packed bytes. The constructor turns the pointer into a GameMap and keeps the other two bytes
 * raw. Getters and setters pick bit fields out of those bytes, and save writes all four bytes back
 * in the same layout. The static property factories wrap these accessors, with range checks, for
 * generic editing code.
 */
package quavonex.model;

public class Door {

	private GameMap map;
	private byte data2;
	private byte data3;

	/**
	 * Map pointers are bank-window addresses. Only values from 0x4000 to 0x7fff resolve to a map,
	 * looked up by their offset within the bank; any other value leaves the door with no map.
	 */
	public Door(Saga2 rom, int addr) {
		int mapaddr = rom.readUnsignedWord(GameDoors.BANK, addr);
		if (mapaddr >= 0x4000 && mapaddr < 0x8000) {
			map = GameMap.get(rom, mapaddr - 0x4000);
		} else {
			map = null;
		}
		data2 = (byte) rom.readUnsignedByte(GameDoors.BANK, addr+2);
		data3 = (byte) rom.readUnsignedByte(GameDoors.BANK, addr+3);
	}

	/**
	 * Writes the word, then bytes 2 and 3, at addr and returns addr+4, the start of the next
	 * record, so callers can chain records. A door with no map is written with pointer 0, so a
	 * pointer that was outside the window at load time comes back as 0.
	 */
	public int save(Saga2 rom, int addr) {
		int mapAddress = 0;
		if (map != null) {
			mapAddress = 0x4000+map.address();
		}

		rom.writeWord(GameDoors.BANK, addr, mapAddress);
		rom.writeByte(GameDoors.BANK, addr+2, read(2));
		rom.writeByte(GameDoors.BANK, addr+3, read(3));
		return addr+4;
	}


	public static PropertyInterface<Door, GameMap> propertyGameMap() {
		return new AbstractPropertyInterface<Door, GameMap>() {
			@Override
			public GameMap getPropertyValue(Door obj) {
				return obj.getGameMap();
			}

			@Override
			public void setPropertyValue(Door obj, GameMap value) {
				obj.setGameMap(value);
			}

			@Override
			public boolean isValidPropertyValue(Door obj, GameMap value) {
				// Editing may not clear the map, although setGameMap and GameDoors.removeMap can.
				if (value != null) return true;
				return false;
			}
		};
	}

	public static PropertyInterface<Door, Integer> propertyX() {
		return new AbstractPropertyInterface<Door, Integer>() {
			@Override
			public Integer getPropertyValue(Door obj) {
				return obj.getX();
			}

			@Override
			public void setPropertyValue(Door obj, Integer value) {
				obj.setX(value);
			}

			@Override
			public boolean isValidPropertyValue(Door obj, Integer value) {
				// Six bits are stored, so 0 to 0x3f (63) is the whole range of position values.
				if (value < 0 || value > 0x3f) return false;
				return true;
			}			
		};
	}

	public static PropertyInterface<Door, Integer> propertyY() {
		return new AbstractPropertyInterface<Door, Integer>() {

			@Override
			public Integer getPropertyValue(Door obj) {
				return obj.getY();
			}

			@Override
			public void setPropertyValue(Door obj, Integer value) {
				obj.setY(value);
			}

			@Override
			public boolean isValidPropertyValue(Door obj, Integer value) {
				if (value < 0 || value > 0x3f) return false;
				return true;
			}			
		};
	}

	public static PropertyInterface<Door, Facing> propertyFacing() {
		return new AbstractPropertyInterface<Door, Facing>() {
			@Override
			public Facing getPropertyValue(Door obj) {
				return obj.getFacing();
			}

			@Override
			public void setPropertyValue(Door obj, Facing value) {
				obj.setFacing(value);
			}

			@Override
			public boolean isValidPropertyValue(Door obj, Facing value) {
				if (value != null) return true;
				return false;
			}
		};
	}

	public static PropertyInterface<Door, Boolean> propertyFlag1() {
		return new AbstractPropertyInterface<Door, Boolean>() {
			@Override
			public Boolean getPropertyValue(Door obj) {
				return obj.getFlag1();
			}

			@Override
			public void setPropertyValue(Door obj, Boolean value) {
				obj.setFlag1(value);
			}

			@Override
			public boolean isValidPropertyValue(Door obj, Boolean value) {
				return true;
			}
		};
	}

	public static PropertyInterface<Door, Boolean> propertySoundFlag() {
		return new AbstractPropertyInterface<Door, Boolean>() {
			@Override
			public Boolean getPropertyValue(Door obj) {
				return obj.getSoundFlag();
			}

			@Override
			public void setPropertyValue(Door obj, Boolean value) {
				obj.setSoundFlag(value);
			}

			@Override
			public boolean isValidPropertyValue(Door obj, Boolean value) {
				return true;
			}
		};
	}


	public GameMap getGameMap() {
		return map;
	}

	public void setGameMap(GameMap map) {
		this.map = map;
	}

	public int getX() {
		// Byte 2 holds X in bits 0-5 and the facing in bits 6-7; for example, 0xc5 gives X 5 and
		// facing 3, which is EAST.
		return (read(2) & 0x3f);
	}

	public void setX(int x) {
		// The mask keeps the facing bits, and x is masked too, so an out-of-range value cannot
		// spill into them.
		write(2, (read(2) & ~0x3f) | (x & 0x3f));
	}

	public int getY() {
		// Byte 3 holds Y in bits 0-5, flag1 in bit 6 (0x40) and the sound flag in bit 7 (0x80).
		return (read(3) & 0x3f);
	}

	public void setY(int y) {
		write(3, (read(3) & ~0x3f) | (y & 0x3f));
	}

	public Facing getFacing() {
		// The two top bits give 0 to 3, which is used as an index into Facing.values(); this works
		// because the enum's declaration order matches asInt.
		return Facing.values()[read(2)>>6];
	}

	public void setFacing(Facing face) {
		// face.asInt() is not masked, so it must stay within 0 to 3.
		write(2, (read(2) & 0x3f) | (face.asInt() << 6));
	}

	public boolean getFlag1() {
		if ((read(3) & 0x40) != 0) return true;
		return false;
	}

	public void setFlag1(boolean value) {
		write(3, (read(3) & ~0x40) | (value == true ? 0x40 : 0));
	}

	public boolean getSoundFlag() {
		if ((read(3) & 0x80) != 0) return true;
		return false;
	}

	public void setSoundFlag(boolean value) {
		write(3, (read(3) & ~0x80) | (value == true ? 0x80 : 0));
	}

	/**
	 * Only offsets 2 and 3 are backed by fields; any other offset throws.
	 */
	private int read(int offset) {
		if (offset == 2) return 0xff&data2;
		if (offset == 3) return 0xff&data3;
		throw new IllegalStateException();
	}

	private void write(int offset, int value) {
		if (offset == 2) {
			data2 = (byte) value; return;
		}
		if (offset == 3) {
			data3 = (byte) value; return;
		}
		throw new IllegalStateException();
	}

}
