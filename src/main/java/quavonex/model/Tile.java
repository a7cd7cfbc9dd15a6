/*
 * Edits the attributes of one tile in a GameTileSet, mostly through its info byte. A Tile keeps
 * only the tileset and index, so every access goes straight to the tileset, and two Tiles with the
 * same tileset and index see the same data. Bit 7 of the info byte picks the layout: clear means a
 * normal tile whose bits 0-6 are flags, set means a conveyer or, with bit 6 also set, a trigger.
 * The property factories wrap these accessors for an editor, and most of their isPropertyEnabled
 * methods show a field only for the types whose layout gives those bits that meaning.
 */
package quavonex.model;

public class Tile
{
	private GameTileSet tileset;
	/**
	 * Position within the tileset; it selects both the sprite and the info byte.
	 */
	private int index;
	
	public Tile(GameTileSet tileset, int index)
	{
		this.tileset = tileset;
		this.index = index;
	}

	/**
	 * The sprite number is kept by the tileset apart from the info byte; any value 0-255 is
	 * accepted.
	 */
	public static PropertyInterface<Tile, Integer> propertySprite()
	{
		return new AbstractPropertyInterface<Tile, Integer>()
		{
			@Override
			public Integer getPropertyValue(Tile obj)
			{
				return obj.tileset.getSprite(obj.index);
			}

			@Override
			public void setPropertyValue(Tile obj, Integer value)
			{
				obj.tileset.setSprite(obj.index, value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Integer value)
			{
				if (value >= 0 && value <= 255)
					return true;
				return false;
			}
		};
	}
	
	public static PropertyInterface<Tile, Type> propertyType()
	{
		return new AbstractPropertyInterface<Tile, Type>()
		{
			@Override
			public Type getPropertyValue(Tile obj)
			{
				return obj.getType();
			}

			@Override
			public void setPropertyValue(Tile obj, Type value)
			{
				// Changing the type keeps the other bits, so earlier flags are read under the new
				// layout; see setType.
				obj.setType(value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Type value)
			{
				if (value == null)
					return false;
				return true;
			}
		};
	}

	/**
	 * Bits 0-1 are block flags only on normal tiles; on a conveyer the same bits hold the
	 * direction, so this property is disabled there.
	 */
	public static PropertyInterface<Tile, Boolean> propertyBlockLower()
	{
		return new PropertyInterface<Tile, Boolean>()
		{
			@Override
			public Boolean getPropertyValue(Tile obj)
			{
				return obj.getBlockLowerFlag();
			}

			@Override
			public void setPropertyValue(Tile obj, Boolean value)
			{
				obj.setBlockLowerFlag(value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Boolean value)
			{
				if (value == null)
					return false;
				return true;
			}

			@Override
			public boolean isPropertyEnabled(Tile obj)
			{
				if (obj.getType() == Type.NORMAL)
					return true;
				return false;
			}
		};
	}

	public static PropertyInterface<Tile, Boolean> propertyBlockUpper()
	{
		return new PropertyInterface<Tile, Boolean>()
		{
			@Override
			public Boolean getPropertyValue(Tile obj)
			{
				return obj.getBlockUpperFlag();
			}

			@Override
			public void setPropertyValue(Tile obj, Boolean value)
			{
				obj.setBlockUpperFlag(value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Boolean value)
			{
				if (value == null)
					return false;
				return true;
			}

			@Override
			public boolean isPropertyEnabled(Tile obj)
			{
				if (obj.getType() == Type.NORMAL)
					return true;
				return false;
			}
		};
	}

	public static PropertyInterface<Tile, Boolean> propertyBridge()
	{
		return new PropertyInterface<Tile, Boolean>()
		{
			@Override
			public Boolean getPropertyValue(Tile obj)
			{
				return obj.getBridgeFlag();
			}

			@Override
			public void setPropertyValue(Tile obj, Boolean value)
			{
				obj.setBridgeFlag(value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Boolean value)
			{
				if (value == null)
					return false;
				return true;
			}

			@Override
			public boolean isPropertyEnabled(Tile obj)
			{
				if (obj.getType() == Type.NORMAL)
					return true;
				return false;
			}
		};
	}

	public static PropertyInterface<Tile, Boolean> propertyBlockVehicle()
	{
		return new PropertyInterface<Tile, Boolean>()
		{
			@Override
			public Boolean getPropertyValue(Tile obj)
			{
				return obj.getBlockVehicleFlag();
			}

			@Override
			public void setPropertyValue(Tile obj, Boolean value)
			{
				obj.setBlockVehicleFlag(value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Boolean value)
			{
				if (value == null)
					return false;
				return true;
			}

			@Override
			public boolean isPropertyEnabled(Tile obj)
			{
				if (obj.getType() == Type.NORMAL)
					return true;
				return false;
			}
		};
	}

	/**
	 * Overlay bits 4 and 5 lie outside the conveyer's direction and speed bits, so these flags
	 * stay usable on conveyers too.
	 */
	public static PropertyInterface<Tile, Boolean> propertyOverlayBottom()
	{
		return new PropertyInterface<Tile, Boolean>()
		{
			@Override
			public Boolean getPropertyValue(Tile obj)
			{
				return obj.getOverlayBottomFlag();
			}

			@Override
			public void setPropertyValue(Tile obj, Boolean value)
			{
				obj.setOverlayBottomFlag(value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Boolean value)
			{
				if (value == null)
					return false;
				return true;
			}

			@Override
			public boolean isPropertyEnabled(Tile obj)
			{
				Type type = obj.getType();
				if (type == Type.NORMAL || type == Type.CONVEYER)
					return true;
				return false;
			}
		};
	}

	/**
	 * Bit 5 is also what getTriggerDisabled reads on a trigger, where this property is disabled.
	 */
	public static PropertyInterface<Tile, Boolean> propertyOverlayTop()
	{
		return new PropertyInterface<Tile, Boolean>()
		{
			@Override
			public Boolean getPropertyValue(Tile obj)
			{
				return obj.getOverlayTopFlag();
			}

			@Override
			public void setPropertyValue(Tile obj, Boolean value)
			{
				obj.setOverlayTopFlag(value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Boolean value)
			{
				if (value == null)
					return false;
				return true;
			}

			@Override
			public boolean isPropertyEnabled(Tile obj)
			{
				Type type = obj.getType();
				if (type == Type.NORMAL || type == Type.CONVEYER)
					return true;
				return false;
			}
		};
	}

	/**
	 * Bit 6 is a damage flag only while bit 7 is clear; on other types it tells conveyer from
	 * trigger.
	 */
	public static PropertyInterface<Tile, Boolean> propertyDamage()
	{
		return new PropertyInterface<Tile, Boolean>()
		{
			@Override
			public Boolean getPropertyValue(Tile obj)
			{
				return obj.getDamageFlag();
			}

			@Override
			public void setPropertyValue(Tile obj, Boolean value)
			{
				obj.setDamageFlag(value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Boolean value)
			{
				if (value == null)
					return false;
				return true;
			}

			@Override
			public boolean isPropertyEnabled(Tile obj)
			{
				if (obj.getType() == Type.NORMAL)
					return true;
				return false;
			}
		};
	}

	public static PropertyInterface<Tile, Facing> propertyConveyerDirection()
	{
		return new PropertyInterface<Tile, Facing>()
		{
			@Override
			public Facing getPropertyValue(Tile obj)
			{
				return obj.getConveyerDirection();
			}

			@Override
			public void setPropertyValue(Tile obj, Facing value)
			{
				obj.setConveyerDirection(value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Facing value)
			{
				if (value == null)
					return false;
				return true;
			}

			@Override
			public boolean isPropertyEnabled(Tile obj)
			{
				// Only conveyers show direction, since on other types bits 0-1 are block flags or
				// part of the trigger index.
				if (obj.getType() == Type.CONVEYER)
					return true;
				return false;
			}
		};
	}

	public static PropertyInterface<Tile, Integer> propertyConveyerSpeed()
	{
		return new PropertyInterface<Tile, Integer>()
		{
			@Override
			public Integer getPropertyValue(Tile obj)
			{
				return obj.getConveyerSpeed();
			}

			@Override
			public void setPropertyValue(Tile obj, Integer value)
			{
				obj.setConveyerSpeed(value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Integer value)
			{
				// Two bits hold the speed, so only 0-3 fit; larger values would be cut by
				// setConveyerSpeed.
				if (value < 0 || value > 3)
					return false;
				return true;
			}

			@Override
			public boolean isPropertyEnabled(Tile obj)
			{
				if (obj.getType() == Type.CONVEYER)
					return true;
				return false;
			}
		};
	}
	
	public static PropertyInterface<Tile, Boolean> propertyTriggerDisabled()
	{
		return new PropertyInterface<Tile, Boolean>()
		{
			@Override
			public Boolean getPropertyValue(Tile obj)
			{
				return obj.getTriggerDisabled();
			}

			@Override
			public void setPropertyValue(Tile obj, Boolean value) 
			{
				obj.setTriggerDisabled(value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Boolean value)
			{
				if (value == null)
					return false;
				return true;
			}

			@Override
			public boolean isPropertyEnabled(Tile obj)
			{
				// Trigger fields reuse bits 0-5, which mean other things on normal and conveyer
				// tiles.
				if (obj.getType() == Type.TRIGGER)
					return true;
				return false;
			}
		};
	}
	
	public static PropertyInterface<Tile, Integer> propertyTriggerIndex()
	{
		return new AbstractPropertyInterface<Tile, Integer>()
		{
			@Override
			public Integer getPropertyValue(Tile obj)
			{
				return obj.getTriggerIndex();
			}

			@Override
			public void setPropertyValue(Tile obj, Integer value)
			{
				obj.setTriggerIndex(value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Integer value)
			{
				// Five bits hold the index, giving 0x00-0x1f.
				if (value < 0 || value > 0x1f)
					return false;
				return true;
			}

			@Override
			public boolean isPropertyEnabled(Tile obj)
			{
				if (obj.getType() == Type.TRIGGER)
					return true;
				return false;
			}
		};
	}
	
	/**
	 * Edits the whole info byte with no type rules, so any mix of layout and flags can be set.
	 */
	public static PropertyInterface<Tile, Integer> propertyInfo()
	{
		return new AbstractPropertyInterface<Tile, Integer>()
		{
			@Override
			public Integer getPropertyValue(Tile obj)
			{
				return obj.tileset.getInfo(obj.index);
			}

			@Override
			public void setPropertyValue(Tile obj, Integer value)
			{
				obj.tileset.setInfo(obj.index, value);
			}

			@Override
			public boolean isValidPropertyValue(Tile obj, Integer value)
			{
				if (value < 0 || value > 255)
					return false;
				return true;
			}
		};
	}
	
	public enum Type
	{
		NORMAL,
		CONVEYER,
		TRIGGER
	}
	
	/**
	 * Example: info 0x9a has bit 7 set and bit 6 clear, so it is a conveyer with speed 2 and
	 * direction 2.
	 */
	public Type getType()
	{
		int info = getInfo();
		if ((info & 0x80) != 0)
		{
			if ((info & 0x40) != 0)
				return Type.TRIGGER;
			else
				return Type.CONVEYER;
		}
		else
			return Type.NORMAL;
	}
	
	/**
	 * Only the type bits change. NORMAL clears bit 7 alone, so a trigger 0xc5 becomes 0x45 and bit
	 * 6 then reads as the damage flag; CONVEYER clears bit 6, dropping a normal tile's damage
	 * flag.
	 */
	public void setType(Type type)
	{
		int info = getInfo();
		switch (type)
		{
		case NORMAL:
			info &= ~0x80;
			break;
		case CONVEYER:
			info |= 0x80;
			info &= ~0x40;
			break;
		case TRIGGER:
			info |= 0xc0;
			break;
		}
		setInfo(info);
	}
	
	public boolean getBlockLowerFlag()
	{
		// Each flag getter tests one bit whatever the type; the property factories decide when a
		// flag is meaningful.
		return getFlag(0x01);
	}
	
	public void setBlockLowerFlag(boolean block)
	{
		setFlag(0x01, block);
	}
	
	public boolean getBlockUpperFlag()
	{
		return getFlag(0x02);
	}
	
	public void setBlockUpperFlag(boolean block)
	{
		setFlag(0x02, block);
	}
	
	public boolean getBridgeFlag()
	{
		return getFlag(0x04);
	}
	
	public void setBridgeFlag(boolean bridge)
	{
		setFlag(0x04, bridge);
	}
	
	public boolean getBlockVehicleFlag()
	{
		return getFlag(0x08);
	}
	
	public void setBlockVehicleFlag(boolean block)
	{
		setFlag(0x08, block);
	}
	
	public boolean getOverlayBottomFlag()
	{
		return getFlag(0x10);
	}
	
	public void setOverlayBottomFlag(boolean overlay)
	{
		setFlag(0x10, overlay);
	}
	
	public boolean getOverlayTopFlag()
	{
		return getFlag(0x20);
	}
	
	public void setOverlayTopFlag(boolean overlay)
	{
		setFlag(0x20, overlay);
	}
	
	public boolean getDamageFlag()
	{
		return getFlag(0x40);
	}
	
	public void setDamageFlag(boolean damage)
	{
		setFlag(0x40, damage);
	}
	
	public Facing getConveyerDirection()
	{
		// Indexes Facing.values() by the low two bits, so Facing's declaration order must match
		// the asInt values stored by setConveyerDirection.
		return Facing.values()[getInfo() & 0x03];
	}
	
	public void setConveyerDirection(Facing dir)
	{
		// Keeps bits 2-7 and replaces only the direction bits with the low two bits of asInt.
		setInfo((getInfo() & ~0x03) | (dir.asInt() & 0x03));
	}
	
	public int getConveyerSpeed()
	{
		// Example: info 0x8c gives 0x0c >> 2 = 3, the highest speed.
		return (getInfo() & 0x0c) >> 2;
	}
	
	public void setConveyerSpeed(int speed)
	{
		// The speed is shifted into bits 2-3 and masked, so 2 stores 0x08 while 5 (0x14) keeps
		// only 0x04 and reads back as 1.
		setInfo((getInfo() & ~0x0c) | (0x0c & (speed << 2)));
	}
	
	/**
	 * Shares bit 5 with the overlay-top flag; the tile type alone decides which meaning applies.
	 */
	public boolean getTriggerDisabled()
	{
		return getFlag(0x20);
	}
	
	public void setTriggerDisabled(boolean disabled)
	{
		setFlag(0x20, disabled);
	}
	
	public int getTriggerIndex()
	{
		return getInfo() & 0x1f;
	}
	
	public void setTriggerIndex(int index)
	{
		// High bits are dropped, so index 0x25 is stored as 0x05, and bits 5-7 keep the type and
		// disabled flag.
		setInfo((getInfo() & ~0x1f) | (index & 0x1f));
	}
	
	/**
	 * Every accessor goes through here on each call, with no copy of the byte held in the Tile.
	 */
	private int getInfo()
	{
		return tileset.getInfo(index);
	}
	
	private void setInfo(int info)
	{
		tileset.setInfo(index, info);
	}
	
	private boolean getFlag(int mask)
	{
		if ((getInfo() & mask) != 0)
			return true;
		return false;
	}
	
	private void setFlag(int mask, boolean value)
	{
		// Clears the masked bits, then sets them if value is true, leaving all other bits as they
		// were.
		setInfo((getInfo() & ~mask) | (value ? mask : 0));
	}
}
