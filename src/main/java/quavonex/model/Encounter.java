/*
 * Edits the fixed-size encounter records of one ROM bank: each of the 0x80 entries is five bytes,
 * three monster slots followed by two control bytes. get builds every entry on first use and
 * caches the list on the Saga2 object. Edits go into each entry's buffer and reach the ROM only
 * when saveAll writes every cached entry back. A separate table of three-byte range rows, chosen
 * by a control byte's low five bits, decides which slots getDescription lists.
 */
package quavonex.model;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Encounter {
	public static final int COUNT = 0x80;

	private static final int BANK = 0x0d;
	private static final int ADDRESS = 0x6c70;
	private static final int LENGTH = 5;
	private static final int RANGE_BANK = 0x0d;
	private static final int RANGE_ADDRESS = 0x6ef0;
	private static final int RANGE_LENGTH = 3;
	
	/**
	 * A view on one byte of the owning encounter's buffer, so changes made through it land
	 * directly in the data that save writes.
	 */
	public static class Slot {
		private Encounter encounter;
		private int index;

		private Slot(Encounter encounter, int index) {
			this.encounter = encounter;
			this.index = index;	
		}

		public void set(int value) {
			encounter.data.put(index, (byte) value);
		}

		public int get() {
			return 0xff & encounter.data.get(index);
		}

		public Monster getMonster(Saga2 rom) {
			return Monster.get(rom, get());
		}

		public int getIndex() {
			return index;
		}

		public Encounter getEncounter() {
			return encounter;
		}
	}

	/**
	 * Decoded from one byte: the high nibble becomes low and the low nibble becomes high.
	 */
	public static class Range {
		public final int low;
		public final int high;

		private Range(int low, int high) {
			this.low = low;
			this.high = high;
		}
	}

	private static ByteBufferAccessor<Encounter> accessor =
			new ByteBufferAccessor<Encounter>() {
		@Override
		public ByteBuffer getBuffer(Encounter obj) {
			return obj.data;
		}

	};

	/**
	 * The offset picks control byte 3 or 4. Each holds the range index in bits 0-4, a no-escape
	 * flag in bit 5 (0x20) and a music value given by shift 6 and mask 3.
	 */
	public static PropertyInterface<Encounter, Integer> propertyRanges(final int offset) {
		return new BitFieldPropertyInterface<Encounter>(accessor, 3+offset, 0, 0x1f);
	}

	public static PropertyInterface<Encounter, Boolean> propertyNoEscape(final int offset) {
		return new BitFlagPropertyInterface<Encounter>(accessor, 3+offset, 0x20);
	}

	public static PropertyInterface<Encounter, Integer> propertyMusic(final int offset) {
		return new BitFieldPropertyInterface<Encounter>(accessor, 3+offset, 6, 3);
	}

	public static PropertyInterface<Slot, Integer> propertySlot() {
		return new AbstractPropertyInterface<Slot, Integer>() {
			@Override
			public Integer getPropertyValue(Slot obj) {
				return obj.get();
			}

			@Override
			public void setPropertyValue(Slot obj, Integer value) {
				obj.set(value);
			}

			@Override
			public boolean isValidPropertyValue(Slot obj, Integer value) {
				if (value < 0 || value > 0xff) return false;
				return true;
			}			
		};
	}

	public static Encounter get(Saga2 rom, int index) {
		List<Encounter> encounters = rom.getEncounters();

		if (encounters == null) {
			encounters = new ArrayList<Encounter>(COUNT);
			for(int i=0;i<COUNT;i++) {
				encounters.add(new Encounter(rom, i));
			}
			rom.setEncounters(encounters);
		}

		return encounters.get(index);
	}

	public static void saveAll(Saga2 rom) {
		List<Encounter> encounters = rom.getEncounters();

		if (encounters != null) {
			for (Encounter encounter : encounters) {
				encounter.save(rom);
			}
		}
	}

	public static Range getRange(Saga2 rom, int index, int subindex) {
		// bank reads take offsets relative to the 0x4000 bank window
		int data = rom.readUnsignedByte(RANGE_BANK, RANGE_ADDRESS-0x4000+RANGE_LENGTH*index+subindex);
		// Each row has three bytes, one per slot. For example, index 2 with subindex 1 reads
		// offset 0x2ef0+7, and a byte of 0x35 gives low 3 and high 5.
		return new Range(data>>4, data&0xf);
	}

	private int index;
	private ByteBuffer data;
	private Slot[] slots;

	private Encounter(Saga2 rom, int index) {
		this.index = index;
		data = ByteBuffer.allocate(LENGTH);
		rom.read(BANK, ADDRESS-0x4000+LENGTH*index, data, LENGTH);

		slots = new Slot[3];
		for (int i=0; i<slots.length; i++) {
			slots[i] = new Slot(this, i);
		}
	}

	public int getIndex() {
		return index;
	}

	public Slot getSlot(int index) {
		return slots[index];
	}

	public String getDescription(Saga2 rom) {
		return getDescription(rom, 0) + " / " + getDescription(rom, 1);
	}

	/**
	 * Control byte 3+offset chooses the range row. The monster of each slot whose range high is
	 * above zero is listed; if no slot qualifies, the text is "(empty)".
	 */
	public String getDescription(Saga2 rom, int offset) {
		StringBuilder b = new StringBuilder();
		boolean populated = false;
		for (int i=0;i<slots.length;i++) {
			int rangeIndex = (0x1f & data.get(3+offset));
			Range range = getRange(rom, rangeIndex, i);
			if (range.high>0) {
				if (populated) b.append(", ");
				b.append(slots[i].getMonster(rom).getDescription());
				populated = true;
			}
		}
		if (!populated) {
			b.append("(empty)");
		}
		return b.toString();
	}

	/**
	 * Writes back to the same offset the constructor read from.
	 */
	private void save(Saga2 rom) {
		rom.write(BANK, ADDRESS-0x4000+LENGTH*index, data, LENGTH);
	}

}
