/*
 * Holds the 24 shop inventories, each 8 bytes, read through rom.read into a buffer owned by each
 * Shop when it is built. getAll builds all of them on first use and caches the list on the rom, so
 * later calls and get share the same objects. Edits go through InventorySlot views into that
 * buffer and are written back by saveAll through rom.write at the same offsets.
 */
package quavonex.model;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Shop
{
	public static final int COUNT = 24;
	public static final int LENGTH = 8;
	
	private static final int BANK = 0x0f;
	private static final int ADDRESS = 0x79e0;
	
	/**
	 * A live view of one byte of its shop's buffer, not a copy; set keeps only the low 8 bits and
	 * get returns 0-255.
	 */
	public static class InventorySlot
	{
		private Shop shop;
		private int index;
		
		private InventorySlot(Shop shop, int index)
		{
			this.shop = shop;
			this.index = index;
		}
		
		public void set(int value)
		{
			shop.data.put(index, (byte)value);
		}
		
		public int get()
		{
			return 0xff & shop.data.get(index);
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
	
	public static PropertyInterface<InventorySlot, Integer> propertyInvSlot()
	{
		return new AbstractPropertyInterface<InventorySlot, Integer>()
		{
			@Override
			public Integer getPropertyValue(InventorySlot obj)
			{
				return obj.get();
			}

			@Override
			public void setPropertyValue(InventorySlot obj, Integer value) 
			{
				obj.set(value);
			}

			@Override
			public boolean isValidPropertyValue(InventorySlot obj, Integer value) 
			{
				// Only values 0x00-0x7f are accepted, though the byte itself could hold up to
				// 0xff.
				if (value < 0x00 || value > 0x7f)
					return false;
				return true;
			}
		};
	}
	
	public static List<Shop> getAll(Saga2 rom)
	{
		List<Shop> shops = rom.getShops();
		if (shops == null)
		{
			shops = new ArrayList<Shop>(COUNT);
			for (int i = 0; i < COUNT; ++i)
				shops.add(new Shop(rom, i));
			rom.setShops(shops);
			return shops;
		}
		return shops;
	}
	
	public static Shop get(Saga2 rom, int index)
	{
		List<Shop> shops = getAll(rom);
		return shops.get(index);
	}
	
	public static void saveAll(Saga2 rom)
	{
		List<Shop> shops = getAll(rom);
		if (shops != null)
			for (Shop shop : shops)
				shop.save(rom);
	}
	
	private int index;
	private ByteBuffer data;
	private InventorySlot[] slots;
	
	private Shop(Saga2 rom, int index)
	{
		this.index = index;
		data = ByteBuffer.allocate(LENGTH);
		// Offset example for shop 3: 0x79e0 - 0x4000 + 8 * 3 = 0x39f8; save uses the same formula.
		rom.read(BANK, ADDRESS - 0x4000 + LENGTH * index, data, LENGTH);
	    slots = new InventorySlot[LENGTH];
		for (int i = 0; i < LENGTH; ++i)
			slots[i] = new InventorySlot(this, i);
	}

	public InventorySlot getInventorySlot(int index)
	{
		return slots[index];
	}
	
	private void save(Saga2 rom)
	{
		rom.write(BANK, ADDRESS - 0x4000 + LENGTH * index, data, LENGTH);
	}
}
