package quavonex.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Monster
{
	public static final int COUNT = 256;
	public static final int INVENTORY_LIMIT = 8;
	public static final int INVENTORY_CAPACITY = 16;
	public static final int MONSTER_GFX_SIZE_COUNT = 16;
	public static final int GOLD_COUNT = 24;

	// name data:
	private static final int NAME_LENGTH = 8;
	private static final int NAME_BANK = 0xf;
	private static final int NAME_ADDRESS = 0x6ec0;

	// stat data:
	private static final int STAT_LENGTH = 10;
	private static final int STAT_BANK = 0xd;
	private static final int STAT_ADDRESS = 0x6f80;

	// inventory data:
	private static final int INVENTORY_BANK = 0xd;
	private static final int INVENTORY_SPACE_ADDRESS = 0x7980;
	private static final int INVENTORY_SPACE_LENGTH = 0x680;

	// NPC gfx data:
	private static final int NPC_GFX_BANK = 0xd;
	private static final int NPC_GFX_ADDRESS = 0x6b70;

	// monster gfx/size data:
	private static final int MONSTER_GFX_BANK = 0xd;
	private static final int MONSTER_GFX_ADDRESS = 0x6400;

	private static final int MONSTER_GFX_SIZE_BANK = 0xd;
	private static final int MONSTER_GFX_SIZE_ADDRESS = 0x6500;

	// drop data:
	private static final int DROP_BANK = 0xc;
	private static final int DROP_ADDRESS = 0x7c50;

	// gold data:
	private static final int GOLD_BANK = 0xc;
	private static final int GOLD_ADDRESS = 0x7e50;

	// misc data:
	private static final int MISC_BANK = 0xc;
	private static final int MISC_ADDRESS = 0x7d50;

	// family data:
	private static final int FAMILY_BANK = 0xc;
	private static final int FAMILY_ADDRESS = 0x7800;

	public static class InventorySlot
	{
		private Monster monster;
		private int index;

		private InventorySlot(Monster monster, int index)
		{
			this.monster = monster;
			this.index = index;
		}

		public void set(int value)
		{
			monster.inventory.put(index, (byte)value);
		}

		public int get()
		{
			// The value is masked so it reads as unsigned, 0..255.
			return 0xff & monster.inventory.get(index);
		}

		public Item getItem(Saga2 rom)
		{
			return Item.get(rom, get());
		}

		public int getIndex()
		{
			return index;
		}
	}

	public static class MonsterGfxSize
	{
		public final int x;
		public final int y;

		private MonsterGfxSize(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
	}

	public static class GoldValue
	{
		public final int value;

		private GoldValue(int value)
		{
			this.value = value;
		}
	}

	// fields and methods related to properties:
	private static ByteBufferAccessor<Monster> statsAccessor = new ByteBufferAccessor<Monster>()
	{
		public ByteBuffer getBuffer(Monster obj)
		{
			return obj.stats;
		}
	};

	private static ByteBufferAccessor<Monster> dropAccessor = new ByteBufferAccessor<Monster>()
	{
		public ByteBuffer getBuffer(Monster obj)
		{
			return obj.drop;
		}
	};

	private static ByteBufferAccessor<Monster> miscAccessor = new ByteBufferAccessor<Monster>()
	{
		public ByteBuffer getBuffer(Monster obj)
		{
			return obj.misc;
		}
	};

	private static ByteBufferAccessor<Monster> familyAccessor = new ByteBufferAccessor<Monster>()
	{
		public ByteBuffer getBuffer(Monster obj)
		{
			return obj.family;
		}
	};

	// property getter methods:
	public static PropertyInterface<Monster, GameString> propertyName()
	{
		return new AbstractPropertyInterface<Monster, GameString>()
		{
			public GameString getPropertyValue(Monster obj)
			{
				return new GameString(obj.name);
			}

			public void setPropertyValue(Monster obj, GameString value)
			{
				value.write(obj.name);
			}

			public boolean isValidPropertyValue(Monster obj, GameString value)
			{
				// A name longer than the 8-byte record is rejected.
				if(value.size() <= NAME_LENGTH)
					return true;

				return false;
			}
		};
	}

	public static PropertyInterface<Monster, Integer> propertyType()
	{
		// This is the high nibble of stat byte 0, which it shares with the inventory length in the
		// low nibble.
		return new BitFieldPropertyInterface<Monster>(statsAccessor, 0, 4, 0xf);
	}

	public static PropertyInterface<Monster, Integer> propertyHP()
	{
		// HP is a little-endian word at stat bytes 2-3.
		return new WordPropertyInterface<Monster>(statsAccessor, 2);
	}

	public static PropertyInterface<Monster, Integer> propertyStr()
	{
		return new BytePropertyInterface<Monster>(statsAccessor, 4);
	}

	public static PropertyInterface<Monster, Integer> propertyAgl()
	{
		return new BytePropertyInterface<Monster>(statsAccessor, 5);
	}

	public static PropertyInterface<Monster, Integer> propertyMana()
	{
		return new BytePropertyInterface<Monster>(statsAccessor, 6);
	}

	public static PropertyInterface<Monster, Integer> propertyDef()
	{
		return new BytePropertyInterface<Monster>(statsAccessor, 7);
	}

	public static PropertyInterface<InventorySlot, Integer> propertyInvSlot()
	{
		return new AbstractPropertyInterface<InventorySlot, Integer>()
		{
			public Integer getPropertyValue(InventorySlot obj)
			{
				return obj.get();
			}

			public void setPropertyValue(InventorySlot obj, Integer value)
			{
				obj.set(value);
			}

			public boolean isValidPropertyValue(InventorySlot obj, Integer value)
			{
				// A slot holds one byte, so only 0..255 fits.
				if(value >= 0 && value <= 0xff)
					return true;

				return false;
			}
		};
	}

	public static PropertyInterface<Monster, Integer> propertyNpcGfx()
	{
		return new AbstractPropertyInterface<Monster, Integer>()
		{
			public Integer getPropertyValue(Monster obj)
			{
				return obj.npc_gfx;
			}

			public void setPropertyValue(Monster obj, Integer value)
			{
				obj.npc_gfx = value;
			}

			public boolean isValidPropertyValue(Monster obj, Integer value)
			{
				// Only values 0..0x47 are accepted.
				if(value >= 0 && value <= 0x47)
					return true;

				return false;
			}
		};
	}

	public static PropertyInterface<Monster, Integer> propertyMonsterGfx()
	{
		return new AbstractPropertyInterface<Monster, Integer>()
		{
			public Integer getPropertyValue(Monster obj)
			{
				// The low nibble of monster_gfx is the graphic, and the high nibble is the size
				// index.
				return obj.monster_gfx & 0xf;
			}

			public void setPropertyValue(Monster obj, Integer value)
			{
				// The other nibble is kept, so graphic and size can be set independently.
				int x = obj.monster_gfx & 0xf0;
				obj.monster_gfx = x | (value & 0xf);
			}

			public boolean isValidPropertyValue(Monster obj, Integer value)
			{
				if(value >= 0 && value <= 0xf)
					return true;

				return false;
			}
		};
	}

	public static PropertyInterface<Monster, Integer> propertyMonsterGfxSize()
	{
		return new AbstractPropertyInterface<Monster, Integer>()
		{
			public Integer getPropertyValue(Monster obj)
			{
				return (obj.monster_gfx >> 4) & 0xf;
			}

			public void setPropertyValue(Monster obj, Integer value)
			{
				int x = obj.monster_gfx & 0xf;
				obj.monster_gfx = x | ((value & 0xf) << 4);
			}

			public boolean isValidPropertyValue(Monster obj, Integer value)
			{
				if(value >= 0 && value <= 0xf)
					return true;

				return false;
			}
		};
	}

	public static PropertyInterface<Monster, Integer> propertyGoldDrop()
	{
		// The drop byte keeps the gold drop ID in its low five bits and three flags in bits 7, 6
		// and 5.
		return new BitFieldPropertyInterface<Monster>(dropAccessor, 0, 0, 0x1f, 0, 23);
	}

	public static PropertyInterface<Monster, Boolean> propertyMeatFlag()
	{
		return new BitFlagPropertyInterface<Monster>(dropAccessor, 0, 0x80);
	}

	public static PropertyInterface<Monster, Boolean> propertyCommonDropFlag()
	{
		return new BitFlagPropertyInterface<Monster>(dropAccessor, 0, 0x40);
	}

	public static PropertyInterface<Monster, Boolean> propertyRareDropFlag()
	{
		return new BitFlagPropertyInterface<Monster>(dropAccessor, 0, 0x20);
	}

	public static PropertyInterface<Monster, Integer> propertyLevel()
	{
		// The misc byte keeps level in the low nibble and AI in the high nibble.
		return new BitFieldPropertyInterface<Monster>(miscAccessor, 0, 0, 0xf);
	}

	public static PropertyInterface<Monster, Integer> propertyAI()
	{
		return new BitFieldPropertyInterface<Monster>(miscAccessor, 0, 4, 0xf);
	}

	public static PropertyInterface<Monster, Integer> propertyFamily()
	{
		// The family byte keeps family in the high nibble and species in the low nibble.
		return new BitFieldPropertyInterface<Monster>(familyAccessor, 0, 4, 0xf);
	}

	public static PropertyInterface<Monster, Integer> propertySpecies()
	{
		return new BitFieldPropertyInterface<Monster>(familyAccessor, 0, 0, 0xf);
	}

	/**
	 * Get all monsters from the given ROM.
	 * @param rom ROM object to get monster from.
	 * @return List of monster objects.
	 */
	public static List<Monster> getAll(Saga2 rom)
	{
		// The list is built once and cached on the ROM, so edits persist across calls until
		// saveAll writes them.
		List<Monster> monsters = rom.getMonsters();

		if(monsters == null)
		{
			monsters = new ArrayList<Monster>(COUNT);

			for(int i = 0; i < COUNT; ++i)
				monsters.add(new Monster(rom, i));

			rom.setMonsters(monsters);
			return monsters;
		}
		else
			return monsters;
	}

	/**
	 * Get a monster by ID.
	 * @param rom ROM object to get monster from.
	 * @param index Monster ID.
	 * @return Monster object.
	 */
	public static Monster get(Saga2 rom, int index)
	{
		List<Monster> monsters = getAll(rom);
		return monsters.get(index);
	}

	/**
	 * Get the monster gfx size information about a monster.
	 * @param rom ROM object to get monster from.
	 * @param index Monster ID.
	 * @return monster gfx size object
	 */
	public static MonsterGfxSize getMonsterGfxSize(Saga2 rom, int index)
	{
		int data = rom.readUnsignedByte(MONSTER_GFX_SIZE_BANK, MONSTER_GFX_SIZE_ADDRESS - 0x4000 + index);
		// The high nibble is x and the low nibble is y. For example, 0x32 gives x=3, y=2.
		int y = data & 0xf;
		int x = (data >> 4) & 0xf;
		return new MonsterGfxSize(x, y);
	}

	/**
	 * Get the gold value of the given gold-drop object ID.
	 * @param rom ROM object to get monster from.
	 * @param index Gold drop object ID.
	 * @return GoldValue object.
	 */
	public static GoldValue getGoldValue(Saga2 rom, int index)
	{
		// Entries are two bytes each. For example, index 5 reads at offset 10 into the table.
		int data = rom.readUnsignedWord(GOLD_BANK, GOLD_ADDRESS - 0x4000 + index * 2);
		return new GoldValue(data);
	}

	/**
	 * Does funky stuff at save-time to report on capacity issues.
	 * @param rom ROM object to get/set monster data from/to.
	 * @param messages List of messages to report to the user.
	 * @return True if it is okay to save.
	 */
	public static boolean saveCheck(Saga2 rom, List<String> messages)
	{
		boolean okay = true;

		// With 256 monsters, the total ranges from 256 bytes (one slot each) to 4096 bytes
		// (sixteen each), so it can exceed the 0x680 (1664) bytes available.
		if(getSize(rom) > getMaxSize(rom))
		{
			messages.add("Monster data is too large!");
			okay = false;
		}

		return okay;
	}

	/**
	 * Save all monsters to the given ROM.
	 * @param rom ROM object to set monster data into.
	 */
	public static void saveAll(Saga2 rom)
	{
		List<Monster> monsters = rom.getMonsters();

		// If monsters were never loaded, there are no edits and nothing is written.
		if(monsters != null)
		{
			int inventoryAddress = INVENTORY_SPACE_ADDRESS;

			for(Monster monster : monsters)
			{
				// Inventories are repacked back to back from INVENTORY_SPACE_ADDRESS in list
				// order, and each monster's pointer is rewritten to its new spot. For example, if
				// monster 0 has 4 slots, monster 1 starts at 0x7984. Call saveCheck first, because
				// nothing here stops writes past the 0x680-byte space.
				monster.save(rom, inventoryAddress);
				inventoryAddress += monster.getInventorySize();
			}
		}
	}

	/**
	 * Get the current size of all monster inventories.
	 * @param rom ROM object to get monster data from.
	 * @return Total monster inventory data size.
	 */
	public static int getSize(Saga2 rom)
	{
		int size = 0;

		for(Monster monster : getAll(rom))
			size += monster.getInventorySize();

		return size;
	}

	/**
	 * Get the max size of all monster inventories.
	 * @param rom ROM object to get monster data from.
	 * @return Max monster inventory data size.
	 */
	public static int getMaxSize(Saga2 rom)
	{
		return INVENTORY_SPACE_LENGTH;
	}

	// fields and methods for monster objects:

	/**
	 * Monster ID.
	 */
	private int index;

	/**
	 * Monster name data.
	 */
	private ByteBuffer name;

	/**
	 * Monster stat data.
	 */
	private ByteBuffer stats;

	/**
	 * Monster inventory data length.
	 */
	int inventoryLength;

	/**
	 * Monster inventory data.
	 */
	private ByteBuffer inventory;

	/**
	 * Monster inventory slot array.
	 */
	private InventorySlot[] slots;

	private int npc_gfx;
	private int monster_gfx;
	private ByteBuffer drop;
	private ByteBuffer misc;
	private ByteBuffer family;

	/**
	 * Private constructor used by getAll().
	 * @param rom ROM object to get monster data from.
	 * @param index Monster ID.
	 */
	private Monster(Saga2 rom, int index)
	{
		this.index = index;
		name = ByteBuffer.allocate(NAME_LENGTH);
		stats = ByteBuffer.allocate(STAT_LENGTH);
		stats.order(ByteOrder.LITTLE_ENDIAN);
		// Addresses are kept as seen from 0x4000 upward, and every access subtracts 0x4000 to get
		// the offset within the bank. Each table is indexed by monster ID times its record length.
		rom.read(NAME_BANK, NAME_ADDRESS - 0x4000 + NAME_LENGTH * index, name, name.capacity());
		rom.read(STAT_BANK, STAT_ADDRESS - 0x4000 + STAT_LENGTH * index, stats, stats.capacity());
		// The low nibble of stat byte 0 holds length minus one, so the length is always 1..16. For
		// example, a nibble of 0x3 gives 4 slots.
		inventoryLength = 1 + (stats.get(0) & 0xf);
		// Stat bytes 8-9 hold the inventory address, read little-endian. The byte order set above
		// must come before this read.
		int inventoryAddress = stats.getShort(8);

		inventory = ByteBuffer.allocate(INVENTORY_CAPACITY);
		// Only inventoryLength bytes are read. The rest of the 16-byte buffer stays zero until
		// slots are added.
		rom.read(INVENTORY_BANK, inventoryAddress - 0x4000, inventory, inventoryLength);
		// Slot objects exist for all 16 positions, even those past inventoryLength.
		slots = new InventorySlot[INVENTORY_CAPACITY];

		for(int i = 0; i < INVENTORY_CAPACITY; ++i)
			slots[i] = new InventorySlot(this, i);

		npc_gfx = rom.readUnsignedByte(NPC_GFX_BANK, NPC_GFX_ADDRESS - 0x4000 + index);
		monster_gfx = rom.readUnsignedByte(MONSTER_GFX_BANK, MONSTER_GFX_ADDRESS - 0x4000 + index);

		drop = ByteBuffer.allocate(1);
		rom.read(DROP_BANK, DROP_ADDRESS - 0x4000 + index, drop, 1);

		misc = ByteBuffer.allocate(1);
		rom.read(MISC_BANK, MISC_ADDRESS - 0x4000 + index, misc, 1);

		family = ByteBuffer.allocate(1);
		rom.read(FAMILY_BANK, FAMILY_ADDRESS - 0x4000 + index, family, 1);
	}

	public int getIndex()
	{
		return index;
	}

	public String getDescription()
	{
		return new GameString(name).getDescription();
	}

	public int getInventorySize()
	{
		return inventoryLength;
	}

	public InventorySlot getInventorySlot(int index)
	{
		return slots[index];
	}

	/**
	 * Add an inventory slot. This method will have no effect if the limit is reached.
	 */
	public void addInventorySlot()
	{
		// The cap is 16 because the stored length minus one must fit in a nibble. A new slot
		// starts as 0xff.
		if(inventoryLength < INVENTORY_CAPACITY)
		{
			inventory.put(inventoryLength, (byte)-1);
			inventoryLength += 1;
		}
	}

	/**
	 * Delete an inventory slot. This method will have no effect if the minimum size is reached.
	 * @param index ID of the slot to delete.
	 */
	public void deleteInventorySlot(int index)
	{
		// At least one slot always remains.
		if(inventoryLength < 2)
			return;

		// Later slots shift left by one. If index is at or past the end, nothing shifts and only
		// the last slot is dropped.
		while(index + 1 < inventoryLength)
		{
			inventory.put(index, inventory.get(index + 1));
			++index;
		}

		inventoryLength -= 1;
	}

	/**
	 * Save the monster to a ROM.
	 * @param rom ROM object to set monster data to.
	 * @param inventoryAddress Address where the ID's inventory data is to be written.
	 */
	private void save(Saga2 rom, int inventoryAddress)
	{
		// Only the low nibble is replaced, so the type kept in the high nibble survives. A length
		// of 16 is stored as 0xf.
		byte b0 = stats.get(0);
		b0 &= 0xf0;
		b0 |= 0xf & (inventoryLength - 1);
		stats.put(0, b0);
		stats.putShort(8, (short)(0xffff & inventoryAddress));

		rom.write(NAME_BANK, NAME_ADDRESS - 0x4000 + NAME_LENGTH * index, name, NAME_LENGTH);
		rom.write(STAT_BANK, STAT_ADDRESS - 0x4000 + STAT_LENGTH * index, stats, STAT_LENGTH);
		rom.write(INVENTORY_BANK, inventoryAddress - 0x4000, inventory, inventoryLength);
		rom.writeByte(NPC_GFX_BANK, NPC_GFX_ADDRESS - 0x4000 + index, npc_gfx);
		rom.writeByte(MONSTER_GFX_BANK, MONSTER_GFX_ADDRESS - 0x4000 + index, monster_gfx);
		rom.write(DROP_BANK, DROP_ADDRESS - 0x4000 + index, drop, 1);
		rom.write(MISC_BANK, MISC_ADDRESS - 0x4000 + index, misc, 1);
		rom.write(FAMILY_BANK, FAMILY_ADDRESS - 0x4000 + index, family, 1);
	}
}
