/*
 * Holds one map NPC as the six raw bytes it takes up in the map bank. Each field is a
 * getter/setter pair that reads or rewrites only its own bits of that buffer. The ROM constructor
 * copies the bytes in. save copies them back and returns the address just after them, so records
 * can be written back to back. The static property factories wrap each getter/setter with a valid
 * value range and, for some fields, an enabled test based on the NPC type, for use by generic
 * editing code.
 */
package quavonex.model;

import java.nio.ByteBuffer;

public class NPC {
	public enum NPCType {
		CHEST, NORMAL
	}
	public static final int ANIMATION_SPEED = 16;
	
	/**
	 * Six-byte record. Byte 0 holds the type marker, bump flag and visibility variable. Byte 1 is
	 * either the chest flag or the visibility min/max nibbles. Bytes 2 and 3 hold X and Y in their
	 * low six bits, with facing and animation type in the top two. Bytes 4 and 5 hold a twelve-bit
	 * command, the sprite index and the movement flag.
	 */
	private ByteBuffer data = ByteBuffer.allocate(6);
	 
	/**
	 * A new NPC starts with all bytes zero, which reads as NORMAL. Setting the low nibble of byte
	 * 1 to 15 makes byte 1 0x0F, so visibility min is 0 and max is 15.
	 */
	public NPC() {
		// Set default values
		setVisibilityMax(15);
	}
	
	public NPC(Saga2 rom, int addr) {
		// Copies exactly six bytes from the map bank at addr into the backing array; nothing is
		// decoded here, the getters decode on demand.
		rom.read(GameMap.BANK, addr, data, 6);
	}

	/**
	 * Save NPC data to the ROM.
	 * 
	 * @param rom the rom to save the data into
	 * @param addr the address to save the data at
	 * @return the next address to save data at
	 */
	public int save(Saga2 rom, int addr) {
		// The returned value is addr plus 6 as computed by Saga2.write, an offset within the bank
		// rather than a file position.
		return rom.write(GameMap.BANK, addr, data, 6);
	}

	/**
	 * Only null is rejected. Switching type rewrites byte 0, which decides whether the chest flag
	 * or the visibility properties report themselves enabled.
	 */
	public static PropertyInterface<NPC, NPCType> propertyNPCType() {
		return new AbstractPropertyInterface<NPC, NPCType>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, NPCType value) {
				if (value != null)
					return true;
				else
					return false;
			}

			@Override
			public NPCType getPropertyValue(NPC obj) {
				return obj.getNPCType();
			}

			@Override
			public void setPropertyValue(NPC obj, NPCType value) {
				obj.setNPCType(value);
			}
		};
	}

	public static PropertyInterface<NPC, Integer> propertyChestFlag() {
		// Implements isPropertyEnabled itself, so the chest flag is editable only while the NPC
		// reads as CHEST. The 0–255 range is the whole of byte 1, the same byte the visibility min
		// and max share.
		return new PropertyInterface<NPC, Integer>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, Integer value) {
				if (value >= 0 && value <= 255)
					return true;
				else
					return false;
			}

			@Override
			public boolean isPropertyEnabled(NPC obj) {
				if (obj.getNPCType() == NPCType.CHEST)
					return true;
				else
					return false;
			}
			
			@Override
			public Integer getPropertyValue(NPC obj) {
				return obj.getChestFlag();
			}

			@Override
			public void setPropertyValue(NPC obj, Integer value) {
				obj.setChestFlag(value);
			}
		};
	}
	
	public static PropertyInterface<NPC, Integer> propertyVisibilityVariable() {
		return new PropertyInterface<NPC, Integer>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, Integer value) {
				// Five bits of byte 0 hold this value, hence 0–31.
				if (value >= 0 && value <= 31)
					return true;
				else
					return false;
			}

			@Override
			public boolean isPropertyEnabled(NPC obj) {
				// Enabled only for NORMAL NPCs, as are visibility min, visibility max and the bump
				// flag.
				if (obj.getNPCType() == NPCType.NORMAL)
					return true;
				else
					return false;
			}
			
			@Override
			public Integer getPropertyValue(NPC obj) {
				return obj.getVisibilityVariable();
			}

			@Override
			public void setPropertyValue(NPC obj, Integer value) {
				obj.setVisibilityVariable(value);
			}
		};
	}
	
	public static PropertyInterface<NPC, Integer> propertyVisibilityMin() {
		return new PropertyInterface<NPC, Integer>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, Integer value) {
				// Each visibility bound fills one nibble of byte 1, so 0–15.
				if (value >= 0 && value <= 15)
					return true;
				else
					return false;
			}

			@Override
			public boolean isPropertyEnabled(NPC obj) {
				if (obj.getNPCType() == NPCType.NORMAL)
					return true;
				else
					return false;
			}
			
			@Override
			public Integer getPropertyValue(NPC obj) {
				return obj.getVisibilityMin();
			}

			@Override
			public void setPropertyValue(NPC obj, Integer value) {
				obj.setVisibilityMin(value);
			}
		};
	}
	
	public static PropertyInterface<NPC, Integer> propertyVisibilityMax() {
		return new PropertyInterface<NPC, Integer>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, Integer value) {
				if (value >= 0 && value <= 15)
					return true;
				else
					return false;
			}

			@Override
			public boolean isPropertyEnabled(NPC obj) {
				if (obj.getNPCType() == NPCType.NORMAL)
					return true;
				else
					return false;
			}
			
			@Override
			public Integer getPropertyValue(NPC obj) {
				return obj.getVisibilityMax();
			}

			@Override
			public void setPropertyValue(NPC obj, Integer value) {
				obj.setVisibilityMax(value);
			}
		};
	}
	
	public static PropertyInterface<NPC, Boolean> propertyBumpFlag() {
		return new PropertyInterface<NPC, Boolean>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, Boolean value) {
				// Both boolean values fit the single bit it uses, so no range check is made.
				return true;
			}

			@Override
			public boolean isPropertyEnabled(NPC obj) {
				if (obj.getNPCType() == NPCType.NORMAL)
					return true;
				else
					return false;
			}
			
			@Override
			public Boolean getPropertyValue(NPC obj) {
				return obj.getBumpFlag();
			}

			@Override
			public void setPropertyValue(NPC obj, Boolean value) {
				obj.setBumpFlag(value);
			}
		};
	}
	
	public static PropertyInterface<NPC, Facing> propertyFacing() {
		return new AbstractPropertyInterface<NPC, Facing>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, Facing value) {
				if (value != null)
					return true;
				else
					return false;
			}

			@Override
			public Facing getPropertyValue(NPC obj) {
				return obj.getFacing();
			}

			@Override
			public void setPropertyValue(NPC obj, Facing value) {
				obj.setFacing(value);
			}
		};
	}
	
	public static PropertyInterface<NPC, AnimationType> propertyAnimationType() {
		return new AbstractPropertyInterface<NPC, AnimationType>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, AnimationType value) {
				if (value != null)
					return true;
				else
					return false;
			}

			@Override
			public AnimationType getPropertyValue(NPC obj) {
				return obj.getAnimationType();
			}

			@Override
			public void setPropertyValue(NPC obj, AnimationType value) {
				obj.setAnimationType(value);
			}
		};
	}
	
	public static PropertyInterface<NPC, Integer> propertyX() {
		return new AbstractPropertyInterface<NPC, Integer>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, Integer value) {
				// X and Y each take the low six bits of bytes 2 and 3, giving 0–63.
				if (value >= 0 && value <= 63)
					return true;
				else
					return false;
			}

			@Override
			public Integer getPropertyValue(NPC obj) {
				return obj.getX();
			}

			@Override
			public void setPropertyValue(NPC obj, Integer value) {
				obj.setX(value);
			}
		};
	}
	
	public static PropertyInterface<NPC, Integer> propertySpriteIndex() {
		return new AbstractPropertyInterface<NPC, Integer>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, Integer value) {
				// Bits 4–6 of byte 5 hold the sprite index, so 0–7.
				if (value >= 0 && value <= 7)
					return true;
				else
					return false;
			}

			@Override
			public Integer getPropertyValue(NPC obj) {
				return obj.getSpriteIndex();
			}

			@Override
			public void setPropertyValue(NPC obj, Integer value) {
				obj.setSpriteIndex(value);
			}
		};
	}
	
	public static PropertyInterface<NPC, Integer> propertyY() {
		return new AbstractPropertyInterface<NPC, Integer>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, Integer value) {
				if (value >= 0 && value <= 63)
					return true;
				else
					return false;
			}

			@Override
			public Integer getPropertyValue(NPC obj) {
				return obj.getY();
			}

			@Override
			public void setPropertyValue(NPC obj, Integer value) {
				obj.setY(value);
			}
		};
	}
	
	public static PropertyInterface<NPC, Boolean> propertyMovementFlag() {
		return new AbstractPropertyInterface<NPC, Boolean>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, Boolean value) {
				return true;
			}

			@Override
			public Boolean getPropertyValue(NPC obj) {
				return obj.getMovementFlag();
			}

			@Override
			public void setPropertyValue(NPC obj, Boolean value) {
				obj.setMovementFlag(value);
			}
		};
	}
	
	public static PropertyInterface<NPC, Command> propertyCommand() {
		return new AbstractPropertyInterface<NPC, Command>() {
			@Override
			public boolean isValidPropertyValue(NPC obj, Command value) {
				// The command is twelve bits (byte 4 plus the low nibble of byte 5), so its raw
				// value must fit 0–4095.
				if (value.getRawValue() >= 0 && value.getRawValue() <= 4095)
					return true;
				else
					return false;
			}

			@Override
			public Command getPropertyValue(NPC obj) {
				return obj.getCommand();
			}

			@Override
			public void setPropertyValue(NPC obj, Command value) {
				obj.setCommand(value);
			}
		};
	}
	
	public NPCType getNPCType() {
		// CHEST only when byte 0 is exactly 0x80; a byte such as 0xC3, with bit 7 and other bits
		// set, reads as NORMAL.
		return (readUnsigned(0) == 0x80) ? NPCType.CHEST : NPCType.NORMAL;
	}
	
	public void setNPCType(NPCType vistype) {
		switch(vistype) {
		case CHEST:
			// Overwrites the whole byte, clearing the bump flag and visibility variable that share
			// it.
			write(0, 0x80);
			break;
		case NORMAL:
			// Clears only bit 7, so 0x80 becomes 0x00 and the other byte 0 fields are kept.
			write(0, readUnsigned(0) & 0x7f);
			break;
		}
	}
	
	public int getChestFlag() {
		// Reads all of byte 1, so for a NORMAL NPC this returns both nibbles combined; for
		// example, min 2 and max 9 give 0x29 = 41.
		return readUnsigned(1);
	}
	
	public void setChestFlag(int flag) {
		write(1, flag);
	}
	
	public int getVisibilityVariable() {
		return 0x1f & readUnsigned(0);
	}
	
	public void setVisibilityVariable(int var) {
		// Keeps bits 5–7 (mask 0xE0) and replaces bits 0–4; for example, byte 0x40 with var 7
		// becomes 0x47.
		write(0, (readUnsigned(0) & 0xe0) | (0x1f & var));
	}
	
	public int getVisibilityMin() {
		return readUnsigned(1) >> 4;
	}
	
	public void setVisibilityMin(int min) {
		// Shifts min into the high nibble and keeps the low one; for example, byte 0x0F with min 3
		// becomes 0x3F.
		write(1, (readUnsigned(1) & 0x0f) | ((min << 4) & 0xf0));
	}
	
	public int getVisibilityMax() {
		return 0x0f & readUnsigned(1);
	}
	
	public void setVisibilityMax(int max) {
		write(1, (readUnsigned(1) & 0xf0) | (max & 0x0f));
	}
	
	public boolean getBumpFlag() {
		return ((readUnsigned(0) & 0x40) != 0) ? true : false;
	}
	
	public void setBumpFlag(boolean value) {
		// Clears bit 6, then sets it from value, leaving the other bits of byte 0 untouched.
		write(0, (readUnsigned(0) & ~0x40) | (value ? 0x40 : 0));
	}
	
	public int getX() {
		return 0x3f & readUnsigned(2);
	}
	
	public void setX(int x) {
		// Masks x to six bits and keeps the facing bits 6–7 of the same byte. setY does the same
		// with byte 3 and the animation bits.
		write(2, (0x3f & x) | (0xc0 & readUnsigned(2)));
	}
	
	public int getY() {
		return 0x3f & readUnsigned(3);
	}
	
	public void setY(int y) {
		write(3, (0x3f & y) | (0xc0 & readUnsigned(3)));
	}

    public Facing getFacing() {
    	// The top two bits give 0–3, used as an index into Facing.values(). A value read back
    	// matches what setFacing wrote only when asInt equals the constant's position.
    	return Facing.values()[getFacingInt()];
    }
    
    public void setFacing(Facing facing) {
    	// Replaces bits 6–7 of byte 2 with asInt and keeps X in the low six bits.
    	write(2, (readUnsigned(2) & 0x3f) | (facing.asInt() << 6));
    }

    public int getFacingInt() {
    	return readUnsigned(2) >> 6;
    }
    
    public AnimationType getAnimationType() {
    	// Like getFacing, indexes AnimationType.values() by the top two bits of byte 3.
    	return AnimationType.values()[getOAMTemplateIndex()];
    }
    
    public void setAnimationType(AnimationType atype) {
    	write(3, (readUnsigned(3) & 0x3f) | (atype.asInt() << 6));
    }
    
    public int getOAMTemplateIndex() {
    	return readUnsigned(3) >> 6;
    }

    public Command getCommand() {
    	// Byte 4 is the low eight bits and the low nibble of byte 5 the high four; for example,
    	// bytes 0x34 and 0xA2 give 0x234.
    	return new Command(readUnsigned(4) | ((0xf & readUnsigned(5)) << 8));
    }
    
    public void setCommand(Command command) {
    	int raw = command.getRawValue();
    	// The low byte goes whole into byte 4. The high part is ORed into byte 5 after keeping its
    	// top nibble, which holds the sprite index and movement flag.
    	write(4, raw & 0xff);
    	write(5, (readUnsigned(5) & 0xf0) | (raw >> 8));
    }

    public int getSpriteIndex() {
    	// Mask 0x70 keeps bits 4–6 and the shift brings them down to 0–7, leaving out the movement
    	// flag in bit 7.
    	return (0x70 & readUnsigned(5)) >> 4;
    }
    
    public void setSpriteIndex(int spriteIndex) {
    	// Mask 0x8F keeps the movement flag and the command's high nibble while the index goes
    	// into bits 4–6.
    	write(5, (0x8f & readUnsigned(5)) | (spriteIndex << 4));
    }
    
    public boolean getMovementFlag() {
    	return ((0x80 & readUnsigned(5)) != 0) ? true : false;
    }
    
    public void setMovementFlag(boolean flag) {
    	// Bit 7 of byte 5 holds the flag; the other seven bits are kept.
    	write(5, (0x7f & readUnsigned(5)) | (flag ? 0x80 : 0));
    }
    
	private int readUnsigned(int offset) {
		// Masks to 0–255 because Java bytes are signed, and indexes the backing array directly,
		// ignoring the buffer's position.
		return 0xff & data.array()[offset];
	}
	
	private void write(int offset, int value) {
		// The cast keeps only the low eight bits of value.
		data.array()[offset] = (byte) value;
	}
}
