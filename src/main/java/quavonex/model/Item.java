/*
 * Loads a fixed table of 272 records from a ROM image, keeps each record's raw bytes in memory,
 * and writes them back. Item.get builds the whole list on first use by reading name, stat, robo,
 * uses and price bytes at fixed bank offsets, then caches the list on the Saga2 object. The static
 * property factories return accessors that read and edit only those in-memory fields, so edits
 * reach the ROM only when saveAll runs. Uses and price are stored only for some record types, and
 * the enabled checks, the constructor and save all follow the same type rules.
 */
package quavonex.model;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Item
{
	public static final int ITEM_COUNT = 128;
	public static final int ABILITY_COUNT = 128;
	public static final int MAGI_COUNT = 14;
	public static final int SPECIAL_COUNT = 2;
	/**
	 * COUNT is 128 + 128 + 14 + 2 = 272. The constructor maps absolute indexes 0-127 to ITEM,
	 * 128-255 to ABILITY, 256-269 to MAGI and 270-271 to SPECIAL.
	 */
	public static final int COUNT = ITEM_COUNT + ABILITY_COUNT + MAGI_COUNT +
		SPECIAL_COUNT;

	private static final int NAME_LENGTH = 8;
	private static final int NAME_BANK = 0x0F;
	/**
	 * Names form one contiguous table of NAME_LENGTH-byte slots, so record i starts NAME_LENGTH *
	 * i bytes past this address. The other tables are indexed the same way with their own stride.
	 */
	private static final int NAME_ADDRESS = 0x6640;
	private static final int STAT_LENGTH = 8;
	private static final int STAT_BANK = 0x0C;
	private static final int STAT_ADDRESS = 0x6F80;
	private static final int ROBO_BANK = 0x0C;
	private static final int ROBO_ADDRESS = 0x7B40;
	private static final int USES_BANK = 0x0C;
	private static final int USES_ADDRESS = 0x7E80;
	private static final int PRICE_BANK = 0x0F;
	/**
	 * Prices take three bytes each and are read and written only for ITEM records.
	 */
	private static final int PRICE_ADDRESS = 0x7860;

	public enum Type
	{
		ITEM,
		ABILITY,
		MAGI,
		SPECIAL
	}

	/**
	 * Each constant names one bit of the 8-byte stat record: offset is the byte index and mask is
	 * the bit. Byte 5 carries both STAT and ELEMENT bits, for example STR and FIRE are both 0x80
	 * there. isPropertyEnabled decides which reading applies from STAT_BONUS or RESIST/WEAKNESS in
	 * byte 2.
	 */
	public enum StatFlag
	{
		BATTLE(0,0x01),
		MENU(0,0x02),
		NO_UNEQUIP(0,0x04),
		FLAG4(0,0x08),
		TARGET_ALL(0,0x10),
		TARGET_ENEMY(0,0x20),
		FLAG7(0,0x40),
		MELEE(0,0x80),
		COUNTER(1,0x01),
		SKIN(1,0x02),
		BURNING(1,0x04),
		SHIELD(1,0x08),
		REFLECT(1,0x10),
		ELEMENTMAGI(1,0x20),
		WARNING(1,0x40),
		SURPRISE(1,0x80),
		HELMET(2,0x01),
		BODY(2,0x02),
		GAUNTLET(2,0x04),
		SHOE(2,0x08),
		RESIST(2,0x10),
		WEAKNESS(2,0x20),
		STAT_BONUS(2,0x40),
		NO_REDUCE(2,0x80),
		STR(5,0x80,FlagType.STAT),
		AGL(5,0x40,FlagType.STAT),
		MANA(5,0x20,FlagType.STAT),
		DEF(5,0x10,FlagType.STAT),
		QUAKE(5,0x01,FlagType.ELEMENT),
		WEAPON(5,0x02,FlagType.ELEMENT),
		STONE(5,0x04,FlagType.ELEMENT),
		PARA(5,0x08,FlagType.ELEMENT),
		POISON(5,0x10,FlagType.ELEMENT),
		THUNDER(5,0x20,FlagType.ELEMENT),
		ICE(5,0x40,FlagType.ELEMENT),
		FIRE(5,0x80,FlagType.ELEMENT);

		/**
		 * type selects which byte-2 flag enables editing of this bit in propertyStatFlag.
		 */
		private final FlagType type;
		private final int offset,mask;

		StatFlag(int offset,int mask)
		{
			this(offset,mask,FlagType.DEFAULT);
		}
		StatFlag(int offset,int mask,FlagType type)
		{
			this.type = type;
			this.offset = offset;
			this.mask = mask;
		}
	}

	private static enum FlagType
	{
		DEFAULT,
		ELEMENT,
		STAT
	}

	/**
	 * These bits sit in the high nibble of the robo byte. The low nibble holds the strength value
	 * edited by propertyRoboStrength.
	 */
	public static enum AffinityFlag
	{
		STR(0x80),
		AGL(0x40),
		MANA(0x20),
		DEF(0x10);
	
		private final int mask;
	
		AffinityFlag(int mask)
		{
			this.mask = mask;
		}
	}

	/**
	 * The getter wraps the 8-byte name buffer in a GameString, and the setter writes the value
	 * back into that buffer. The validity check keeps names within the NAME_LENGTH slot.
	 */
	public static PropertyInterface<Item,GameString> propertyName()
	{
		return new AbstractPropertyInterface<Item,GameString>()
		{
			@Override public GameString getPropertyValue(Item obj)
			{
				return new GameString(obj.name);
			}

			@Override public void setPropertyValue(Item obj,
				GameString value)
			{
				value.write(obj.name);
			}

			@Override public boolean isValidPropertyValue(Item obj,
				GameString value)
			{
				return value.size() <= NAME_LENGTH;
			}
		};
	}

	/**
	 * Stat byte 3 is read as unsigned through & 0xFF, so a stored byte -56 (0xC8) returns 200. The
	 * setter's byte cast keeps only the low 8 bits, and the 0-255 check keeps that cast lossless.
	 */
	public static PropertyInterface<Item,Integer> propertyScript()
	{
		return new AbstractPropertyInterface<Item,Integer>()
		{
			@Override public Integer getPropertyValue(Item obj)
			{
				return obj.stats.get(3) & 0xFF;
			}

			@Override public void setPropertyValue(Item obj,
				Integer value)
			{
				obj.stats.put(3,(byte)((int)value));
			}

			@Override public boolean isValidPropertyValue(Item obj,
				Integer value)
			{
				return value >= 0x00 && value <= 0xFF;
			}
		};
	}

	/**
	 * Stat byte 4 uses the same unsigned read and byte-cast write as the script property.
	 */
	public static PropertyInterface<Item,Integer> propertyParameter()
	{
		return new AbstractPropertyInterface<Item,Integer>()
		{
			@Override public Integer getPropertyValue(Item obj)
			{
				return obj.stats.get(4) & 0xFF;
			}

			@Override public void setPropertyValue(Item obj,
				Integer value)
			{
				obj.stats.put(4,(byte)((int)value));
			}

			@Override public boolean isValidPropertyValue(Item obj,
				Integer value)
			{
				return value >= 0x00 && value <= 0xFF;
			}
		};
	}

	/**
	 * Stat byte 5 is edited as a whole here. It is the same byte that holds the stat-bonus nibble
	 * and the STAT/ELEMENT flag bits, so a write here changes those too.
	 */
	public static PropertyInterface<Item,Integer> propertyParameter2()
	{
		return new AbstractPropertyInterface<Item,Integer>()
		{
			@Override public Integer getPropertyValue(Item obj)
			{
				return obj.stats.get(5) & 0xFF;
			}

			@Override public void setPropertyValue(Item obj,
				Integer value)
			{
				obj.stats.put(5,(byte)((int)value));
			}

			@Override public boolean isValidPropertyValue(Item obj,
				Integer value)
			{
				return value >= 0x00 && value <= 0xFF;
			}
		};
	}

	/**
	 * The bonus is the low nibble of stat byte 5. The STAT flags use the high nibble of that byte,
	 * so the two can coexist.
	 */
	public static PropertyInterface<Item,Integer> propertyStatBonus()
	{
		return new AbstractPropertyInterface<Item,Integer>()
		{
			@Override public Integer getPropertyValue(Item obj)
			{
				return obj.stats.get(5) & 0x0F;
			}

			@Override public void setPropertyValue(Item obj,
				Integer value)
			{
				// The high nibble is kept and & binds tighter than |, so this is x | (value &
				// 0x0F). For example, byte 0xA3 set to 7 becomes 0xA7.
				int x = obj.stats.get(5) & 0xF0;
				obj.stats.put(5,(byte)(x | 0x0F & value));
			}

			@Override public boolean isValidPropertyValue(Item obj,
				Integer value)
			{
				return value >= 0x00 && value <= 0x0F;
			}

			@Override public boolean isPropertyEnabled(Item obj)
			{
				// Editing is enabled only when the STAT_BONUS bit in byte 2 is set.
				return obj != null &&
					obj.checkStatFlag(StatFlag.STAT_BONUS);
			}
		};
	}

	public static PropertyInterface<Item,Integer> propertyAnimation()
	{
		return new AbstractPropertyInterface<Item,Integer>()
		{
			@Override public Integer getPropertyValue(Item obj)
			{
				return obj.stats.get(6) & 0xFF;
			}

			@Override public void setPropertyValue(Item obj,
				Integer value)
			{
				obj.stats.put(6,(byte)((int)value));
			}

			@Override public boolean isValidPropertyValue(Item obj,
				Integer value)
			{
				return value >= 0x00 && value <= 0xFF;
			}
		};
	}

	public static PropertyInterface<Item,Integer> propertySound()
	{
		return new AbstractPropertyInterface<Item,Integer>()
		{
			@Override public Integer getPropertyValue(Item obj)
			{
				return obj.stats.get(7) & 0xFF;
			}

			@Override public void setPropertyValue(Item obj,
				Integer value)
			{
				obj.stats.put(7,(byte)((int)value));
			}

			@Override public boolean isValidPropertyValue(Item obj,
				Integer value)
			{
				return value >= 0x00 && value <= 0xFF;
			}
		};
	}

	public static PropertyInterface<Item,Boolean> propertyStatFlag(
		final StatFlag flag)
	{
		return new AbstractPropertyInterface<Item,Boolean>()
		{
			@Override public Boolean getPropertyValue(Item obj)
			{
				return obj.checkStatFlag(flag);
			}

			@Override public void setPropertyValue(Item obj,
				Boolean value)
			{
				// Read-modify-write of the one byte the flag lives in, so other bits in it are
				// kept. For example, setting TARGET_ALL on byte 0 = 0x03 gives 0x13, and clearing
				// it again gives 0x03.
				byte x = obj.stats.get(flag.offset);

				if(value)
				{
					x |= flag.mask;
				}
				else
				{
					x &= ~flag.mask;
				}

				obj.stats.put(flag.offset,x);
			}

			@Override public boolean isValidPropertyValue(Item obj,
				Boolean value)
			{
				return true;
			}

			@Override public boolean isPropertyEnabled(Item obj)
			{
				// STAT bits count only under STAT_BONUS, and ELEMENT bits count under RESIST or
				// WEAKNESS. All other flags are always editable.
				if(flag.type == FlagType.STAT)
				{
					return obj != null &&
						obj.checkStatFlag(StatFlag.STAT_BONUS);
				}
				else if(flag.type == FlagType.ELEMENT)
				{
					return obj != null && (obj.checkStatFlag(
						StatFlag.RESIST) || obj.checkStatFlag(
						StatFlag.WEAKNESS));
				}
				else
				{
					return true;
				}
			}
		};
	}

	public static PropertyInterface<Item,Integer> propertyRoboStrength()
	{
		return new AbstractPropertyInterface<Item,Integer>()
		{
			@Override public Integer getPropertyValue(Item obj)
			{
				return obj.robo & 0x0F;
			}

			@Override public void setPropertyValue(Item obj,
				Integer value)
			{
				int x = obj.robo & 0xF0;
				// The affinity bits in the high nibble are kept; this is x | (value & 0x0F).
				obj.robo = x | value & 0x0F;
			}

			@Override public boolean isValidPropertyValue(Item obj,
				Integer value)
			{
				return value >= 0x00 && value <= 0x0F;
			}
		};
	}

	public static PropertyInterface<Item,Boolean> propertyAffinityFlag(
		final AffinityFlag flag)
	{
		return new AbstractPropertyInterface<Item,Boolean>()
		{
			@Override public Boolean getPropertyValue(Item obj)
			{
				// Any set bit under the flag's mask reads as true.
				return (obj.robo & flag.mask) != 0x00;
			}

			@Override public void setPropertyValue(Item obj,
				Boolean value)
			{
				int x = obj.robo;

				if(value)
				{
					x |= flag.mask;
				}
				else
				{
					x &= ~flag.mask;
				}

				obj.robo = x;
			}

			@Override public boolean isValidPropertyValue(Item obj,
				Boolean value)
			{
				return true;
			}
		};
	}

	public static PropertyInterface<Item,Integer> propertyUses()
	{
		return new AbstractPropertyInterface<Item,Integer>()
		{
			@Override public Integer getPropertyValue(Item obj)
			{
				return obj.uses;
			}

			@Override public void setPropertyValue(Item obj,
				Integer value)
			{
				obj.uses = value;
			}

			@Override public boolean isValidPropertyValue(Item obj,
				Integer value)
			{
				return value >= 0x00 && value <= 0xFF;
			}

			@Override public boolean isPropertyEnabled(Item obj)
			{
				// SPECIAL records never load or save a uses byte, so the field stays 0 for them
				// and editing is disabled to match.
				return obj != null && obj.type != Type.SPECIAL;
			}
		};
	}

	public static PropertyInterface<Item,Integer> propertyPrice()
	{
		return new AbstractPropertyInterface<Item,Integer>()
		{
			@Override public Integer getPropertyValue(Item obj)
			{
				return obj.price;
			}

			@Override public void setPropertyValue(Item obj,
				Integer value)
			{
				obj.price = value;
			}

			@Override public boolean isValidPropertyValue(Item obj,
				Integer value)
			{
				// 0xFFFFFF (16777215) is the largest value the three-byte price slot can hold.
				return value >= 0x00 && value <= 0xFFFFFF;
			}

			@Override public boolean isPropertyEnabled(Item obj)
			{
				// Only ITEM records load and save a price, matching the constructor and save.
				return obj != null && obj.type == Type.ITEM;
			}
		};
	}

	/**
	 * On first call, all COUNT records are constructed and the list is stored on rom. Later calls
	 * return the same objects, so edits accumulate until saveAll. An index outside 0-271 fails in
	 * items.get.
	 */
	public static Item get(Saga2 rom,int index)
	{
		List<Item> items = rom.getItems();

		if(items == null)
		{
			items = new ArrayList<Item>(COUNT);

			for(int i = 0; i < COUNT; i ++)
			{
				items.add(new Item(rom,i));
			}

			rom.setItems(items);
		}

		return items.get(index);
	}

	public static Item get(Saga2 rom,Type type,int index)
	{
		// The cases fall through on purpose to add every earlier group's size. MAGI index 3
		// becomes 3 + 128 + 128 = 259, and SPECIAL index 1 becomes 1 + 14 + 128 + 128 = 271. ITEM
		// indexes pass through unchanged.
		switch(type)
		{
			case SPECIAL:
				index += MAGI_COUNT;
			case MAGI:
				index += ABILITY_COUNT;
			case ABILITY:
				index += ITEM_COUNT;
				break;
			default:
				break;
		}

		return get(rom,index);
	}

	public static void saveAll(Saga2 rom)
	{
		List<Item> items = rom.getItems();

		// If nothing was ever loaded there are no edits to write, so the ROM is left untouched.
		if(items == null)
		{
			return;
		}

		for(Item item : items)
		{
			item.save(rom);
		}
	}

	/**
	 * index is the absolute record number used for every address. name and stats hold raw bytes,
	 * and robo packs strength (low nibble) with affinity bits (high nibble).
	 */
	private int index;
	private Type type;
	private ByteBuffer name,stats;
	private int robo,uses,price;

	private Item(Saga2 rom,int index)
	{
		this.index = index;

		// The type comes only from the absolute index range, so the group order ITEM, ABILITY,
		// MAGI, SPECIAL must match the offsets used in get(rom, type, index).
		if(index < ITEM_COUNT)
		{
			type = Type.ITEM;
		}
		else if(index < ITEM_COUNT + ABILITY_COUNT)
		{
			type = Type.ABILITY;
		}
		else if(index < ITEM_COUNT + ABILITY_COUNT + MAGI_COUNT)
		{
			type = Type.MAGI;
		}
		else
		{
			type = Type.SPECIAL;
		}

		name = ByteBuffer.allocate(NAME_LENGTH);
		stats = ByteBuffer.allocate(STAT_LENGTH);

		// Addresses are mapped at 0x4000; reads take the offset within the bank
		rom.read(NAME_BANK,NAME_ADDRESS - 0x4000 + NAME_LENGTH * index,name,
			name.capacity());
		// Reads 8 bytes at offset STAT_ADDRESS - 0x4000 + 8 * index. For index 2 that is 0x2F80 +
		// 0x10 = 0x2F90 in bank 0x0C.
		rom.read(STAT_BANK,STAT_ADDRESS - 0x4000 + STAT_LENGTH * index,stats,
			stats.capacity());
		// Every record, SPECIAL included, has a robo byte.
		robo = rom.readUnsignedByte(ROBO_BANK,ROBO_ADDRESS - 0x4000 + index);

		if(type != Type.SPECIAL)
		{
			uses = rom.readUnsignedByte(USES_BANK,
				USES_ADDRESS - 0x4000 + index);
		}

		if(type == Type.ITEM)
		{
			// Uses a 3-byte stride. For index 5 the offset is 0x3860 + 15 = 0x386F in bank 0x0F.
			price = rom.readUnsignedThreeByteInteger(PRICE_BANK,
				PRICE_ADDRESS - 0x4000 + 3 * index);
		}
	}

	public int getIndex()
	{
		return index;
	}

	public String getDescription()
	{
		return new GameString(name).getDescription();
	}

	/**
	 * Tests the flag's mask against the byte at its offset; any nonzero result means the flag is
	 * set.
	 */
	private boolean checkStatFlag(StatFlag flag)
	{
		return (stats.get(flag.offset) & flag.mask) != 0x00;
	}

	/**
	 * Writes back the same ranges the constructor read, with the same type conditions. SPECIAL
	 * uses bytes and non-ITEM prices are never written.
	 */
	private void save(Saga2 rom)
	{
		rom.write(NAME_BANK,NAME_ADDRESS - 0x4000 + NAME_LENGTH * index,name,
			NAME_LENGTH);
		rom.write(STAT_BANK,STAT_ADDRESS - 0x4000 + STAT_LENGTH * index,stats,
			STAT_LENGTH);
		rom.writeByte(ROBO_BANK,ROBO_ADDRESS - 0x4000 + index,robo);

		if(type != Type.SPECIAL)
		{
			rom.writeByte(USES_BANK,USES_ADDRESS - 0x4000 + index,uses);
		}

		if(type == Type.ITEM)
		{
			rom.writeThreeByteInteger(PRICE_BANK,
				PRICE_ADDRESS - 0x4000 + 3 * index,price);
		}
	}
}
