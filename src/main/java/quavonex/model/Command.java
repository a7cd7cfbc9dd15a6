/*
 * Wraps a command word whose high byte selects a type and whose low byte carries the argument.
 * getType maps the high byte to a Type, and setType rewrites the high byte while keeping the low
 * byte. The static factories return editor property interfaces, each enabled only for its matching
 * type. Script, door and battle-door arguments span several high-byte values, which extends their
 * range beyond 255.
 */
package quavonex.model;

public class Command
{
	/**
	 * High byte 6 with argument 0xff, treated as its own EXIT_DOOR type rather than an ordinary
	 * door.
	 */
	private static final int EXIT_COMMAND = 0x6ff;

	private int command;
	
	public Command( int command )
	{
		this.command = command;
	}
	
	public Command( Command c )
	{
		this.command = c.command;
	}

	public Type getType()
	{
		// Because high bytes 0–3 all mean script, script numbers span 0–1023. A high byte above
		// 0xf, or a negative word, reaches the default branch and throws IllegalStateException.
		int type = command >> 8;
		switch ( type )
		{
		case 0: case 1: case 2: case 3: return Type.SCRIPT;
		case 4: return Type.SHOP;
		case 5: case 6: case 0xe: 
			if ( command == EXIT_COMMAND ) return Type.EXIT_DOOR;
			return Type.DOOR;
		case 7: return Type.SOUND;
		case 8: return Type.UNUSED_8;
		case 9: return Type.ITEM;
		case 0xa: return Type.MAGI;
		case 0xb: return Type.ITEM_FORCE;
		case 0xc: case 0xd: return Type.BATTLE_DOOR;
		case 0xf: return Type.UNUSED_F;
		default: throw new IllegalStateException();
		}
	}

	public void setType( Type type )
	{
		// Returning early keeps an existing encoding intact; for example, a door with high byte 6
		// is not forced back to 5, which would change its door number.
		if ( getType() == type ) return;
		switch ( type )
		{
		case SCRIPT: 
			// A script keeps only the low byte, which resets its number to 0–255.
			command &= 0xff; 
			break;
		case SHOP:
			command = 0x400 | ( command & 0xff );
			break;
		case DOOR:
			command = 0x500 | ( command & 0xff );
			if ( command == EXIT_COMMAND ) command &= 0xff00; 
			break;
		case EXIT_DOOR:
			// The exit door is a single fixed word, so any previous argument is discarded.
			command = EXIT_COMMAND;
			break;
		case SOUND:
			command = 0x700 | ( command & 0xff );
			break;
		case UNUSED_8:
			command = 0x800 | ( command & 0xff );
			break;
		case ITEM:
			command = 0x900 | ( command & 0xff );
			break;
		case MAGI:
			command = 0xa00 | ( command & 0xff );
			break;
		case ITEM_FORCE:
			command = 0xb00 | ( command & 0xff );
			break;
		case BATTLE_DOOR:
			// Always uses 0xc00, so switching to a battle door limits its number to 0–255 until
			// the property sets it.
			command = 0xc00 | ( command & 0xff );
			break;
		case UNUSED_F:
			command = 0xf00 | ( command & 0xff );
			break;
		}
	}

	/**
	 * Always enabled (inherited), and any Type is accepted.
	 */
	public static PropertyInterface <Command, Type> propertyType()
	{
		return new AbstractPropertyInterface <Command, Type>() {
			public Type getPropertyValue( Command obj ) { return obj.getType(); } 
			public void setPropertyValue( Command obj, Type value ) { obj.setType( value ); } 
			public boolean isValidPropertyValue( Command obj, Type value ) { return true; }
		};
	}

	public static PropertyInterface <Command, Integer> propertyScript()
	{
		return new PropertyInterface <Command, Integer>() {

			@Override
			public boolean isPropertyEnabled( Command obj ) 
			{
				if ( obj.getType() == Type.SCRIPT ) return true;
				return false;
			}

			@Override
			public Integer getPropertyValue( Command obj ) 
			{
				// The whole word is the script number because scripts occupy high bytes 0–3; for
				// example, 0x2a5 reads as 677. Validation to 0–1023 keeps a written value inside
				// those high bytes.
				return obj.command;
			}

			@Override
			public void setPropertyValue( Command obj, Integer value ) 
			{
				obj.command = value;
			}

			@Override
			public boolean isValidPropertyValue( Command obj, Integer value ) 
			{
				if ( value >= 0 && value <= 1023 ) return true;
				return false;
			}
			
		};
	}

	public static PropertyInterface <Command, Integer> propertyShop()
	{
		return new PropertyInterface <Command, Integer>() {

			@Override
			public boolean isPropertyEnabled( Command obj ) 
			{
				if ( obj.getType() == Type.SHOP ) return true;
				return false;
			}

			@Override
			public Integer getPropertyValue( Command obj ) 
			{
				return obj.getByteData();
			}

			@Override
			public void setPropertyValue( Command obj, Integer value ) 
			{
				obj.setByteData( value );
			}

			@Override
			public boolean isValidPropertyValue( Command obj, Integer value ) 
			{
				if ( value >= 0 && value <= 255 ) return true;
				return false;
			}
			
		};
	}

	public static PropertyInterface <Command, Integer> propertyDoor()
	{
		return new PropertyInterface <Command, Integer>() {

			@Override
			public boolean isPropertyEnabled( Command obj ) 
			{
				if ( obj.getType() == Type.DOOR ) return true;
				return false;
			}

			@Override
			public Integer getPropertyValue( Command obj ) 
			{
				int type = obj.command >> 8;
				int door = obj.getByteData();
				// The door number is the low byte plus 256 for high byte 6, or plus 512 for 0xe;
				// for example, 0xe10 reads as 16 + 512 = 528.
				if ( type == 6 ) door |= 256;
				else if ( type == 0xe ) door += 512;
				return door;
			}

			@Override
			public void setPropertyValue( Command obj, Integer value ) 
			{
				// The value is split back into a range selector and a low byte, the inverse of the
				// getter; for example, 300 gives selector 1 and low byte 44, which stores 0x62c.
				// Validation keeps values below 768, so a selector of 0–2 always matches a branch.
				int type = ( value & 0xff00 ) >> 8;
				int command = ( value & 0xff );
				if ( type == 0 ) command |= 0x500;
				else if ( type == 1 ) command |= 0x600;
				else if ( type == 2 ) command |= 0xe00;
				obj.command = command;
			}

			@Override
			public boolean isValidPropertyValue( Command obj, Integer value ) 
			{
				// 511 is rejected because it would encode as 0x6ff, the exit command.
				if ( value >= 0 && value < 768 && value != 511 ) return true;
				return false;
			}
			
		};
	}

	public static PropertyInterface <Command, Integer> propertyBattleDoor()
	{
		return new PropertyInterface <Command, Integer>() {

			@Override
			public boolean isPropertyEnabled( Command obj ) 
			{
				if ( obj.getType() == Type.BATTLE_DOOR ) return true;
				return false;
			}

			@Override
			public Integer getPropertyValue( Command obj ) 
			{
				int type = obj.command >> 8;
				int door = obj.getByteData();
				// The battle door number is the low byte plus 256 when the high byte is 0xd, so
				// numbers run 0–511.
				if ( type == 0xd ) door |= 256;
				return door;
			}

			@Override
			public void setPropertyValue( Command obj, Integer value ) 
			{
				int type = ( value & 0xff00 ) >> 8;
				int command = ( value & 0xff );
				// For example, 300 gives selector 1 and low byte 44, which stores 0xd2c.
				if ( type == 0 ) command |= 0xc00;
				else if ( type == 1 ) command |= 0xd00;
				obj.command = command;
			}

			@Override
			public boolean isValidPropertyValue( Command obj, Integer value ) 
			{
				if ( value >= 0 && value < 512 ) return true;
				return false;
			}
			
		};
	}

	public static PropertyInterface <Command, Integer> propertySound()
	{
		return new PropertyInterface <Command, Integer>() {

			@Override
			public boolean isPropertyEnabled( Command obj ) 
			{
				if ( obj.getType() == Type.SOUND ) return true;
				return false;
			}

			@Override
			public Integer getPropertyValue( Command obj ) 
			{
				return obj.getByteData();
			}

			@Override
			public void setPropertyValue( Command obj, Integer value ) 
			{
				obj.setByteData( value );
			}

			@Override
			public boolean isValidPropertyValue( Command obj, Integer value ) 
			{
				if ( value >= 0 && value <= 255 ) return true;
				return false;
			}
			
		};
	}

	public static PropertyInterface <Command, Integer> propertyItem()
	{
		return new PropertyInterface <Command, Integer>() {

			@Override
			public boolean isPropertyEnabled( Command obj ) 
			{
				// ITEM and ITEM_FORCE share this argument, so one editor field serves both types.
				if ( obj.getType() == Type.ITEM || obj.getType() == Type.ITEM_FORCE ) return true;
				return false;
			}

			@Override
			public Integer getPropertyValue( Command obj ) 
			{
				return obj.getByteData();
			}

			@Override
			public void setPropertyValue( Command obj, Integer value ) 
			{
				obj.setByteData( value );
			}

			@Override
			public boolean isValidPropertyValue( Command obj, Integer value ) 
			{
				if ( value >= 0 && value <= 255 ) return true;
				return false;
			}
			
		};
	}

	public static PropertyInterface <Command, Integer> propertyMagi()
	{
		return new PropertyInterface <Command, Integer>() {

			@Override
			public boolean isPropertyEnabled( Command obj ) 
			{
				if ( obj.getType() == Type.MAGI ) return true;
				return false;
			}

			@Override
			public Integer getPropertyValue( Command obj ) 
			{
				return obj.getByteData();
			}

			@Override
			public void setPropertyValue( Command obj, Integer value ) 
			{
				obj.setByteData( value );
			}

			@Override
			public boolean isValidPropertyValue( Command obj, Integer value ) 
			{
				if ( value >= 0 && value <= 255 ) return true;
				return false;
			}
			
		};
	}

	public static PropertyInterface <Command, Integer> propertyUnused()
	{
		return new PropertyInterface <Command, Integer>() {

			@Override
			public boolean isPropertyEnabled( Command obj ) 
			{
				// Both unused types share this low-byte argument.
				if ( obj.getType() == Type.UNUSED_8 || obj.getType() == Type.UNUSED_F ) return true;
				return false;
			}

			@Override
			public Integer getPropertyValue( Command obj ) 
			{
				return obj.getByteData();
			}

			@Override
			public void setPropertyValue( Command obj, Integer value ) 
			{
				obj.setByteData( value );
			}

			@Override
			public boolean isValidPropertyValue( Command obj, Integer value ) 
			{
				if ( value >= 0 && value <= 255 ) return true;
				return false;
			}
			
		};
	}
	
	private int getByteData()
	{
		return command & 0xff;
	}
	
	private void setByteData( int data )
	{
		// Bits 8–15 are kept and the low byte is replaced; any bits above 15 are dropped.
		this.command = ( command & 0xff00 ) | ( data & 0xff );
	}
	
	public int getRawValue()
	{
		return command;
	}
	
	@Override
	public boolean equals( Object other )
	{
		// Two commands are equal only when their raw words match, so a door and a script with the
		// same low byte differ.
		if ( other instanceof Command )
		{
			Command c = ( Command ) other;
			if ( command == c.command ) return true;
			return false;
		}
		return false;
	}
	
	/**
	 * The types decoded from the high byte; EXIT_DOOR is not a separate high byte but the single
	 * word 0x6ff.
	 */
	public enum Type {
		SCRIPT, 
		SHOP, 
		DOOR, 
		EXIT_DOOR,
		SOUND,
		UNUSED_8,
		ITEM,
		MAGI,
		ITEM_FORCE,
		BATTLE_DOOR,
		UNUSED_F,
	}
}
