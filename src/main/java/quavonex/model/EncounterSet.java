/*
 * Models 0xc0 sets of eight one-byte slots read from a ROM bank. Each slot names an Encounter and
 * which of that encounter's two control bytes applies. As with Encounter, the whole list is built
 * on the first get, cached on the Saga2 object and written back by saveAll. getChance reads a
 * separate byte table directly and turns it into one value per set by subtracting neighbouring
 * bytes.
 */
package quavonex.model;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EncounterSet {
	public static final int COUNT = 0xc0;
	public static final int LENGTH = 0x8;
	private static final int BANK = 0x0d;
	private static final int ADDRESS = 0x6570;
	private static final int CHANCE_BANK = 0x0d;
	private static final int CHANCE_ADDRESS = 0x6560;

	public static class Slot {
		private EncounterSet set;
		private int index;

		private Slot(EncounterSet set, int index) {
			this.set = set;
			this.index = index;	
		}

		/**
		 * In the slot byte, the low seven bits are the Encounter index and the top bit selects
		 * control-byte offset 0 or 1; for example, 0x85 is encounter 5 with offset 1.
		 */
		public void set(int value) {
			set.data.put(index, (byte) value);
		}

		public int get() {
			return 0xff & set.data.get(index);
		}

		public Encounter getEncounter(Saga2 rom) {
			return Encounter.get(rom, 0x7f&get());
		}

		public int getEncounterOffset(Saga2 rom) {
			return get() >> 7;
		}

		public int getIndex() {
			return index;
		}
	}

	public static PropertyInterface<Slot, Integer> propertySlotEncounter() {
		return new AbstractPropertyInterface<Slot, Integer>() {

			@Override
			public Integer getPropertyValue(Slot obj) {
				return 0x7f&obj.get();
			}

			@Override
			public void setPropertyValue(Slot obj, Integer value) {
				// Keeps the top offset bit. value is not masked, so this relies on the validity
				// check keeping it below 128.
				obj.set((obj.get() & 0x80) | value);
			}

			@Override
			public boolean isValidPropertyValue(Slot obj, Integer value) {
				if (value < 0 || value >= 128) return false;
				return true;
			}
		};
	}

	public static PropertyInterface<Slot, Boolean> propertySlotOffsetFlag() {
		return new AbstractPropertyInterface<Slot, Boolean>() {
			@Override
			public Boolean getPropertyValue(Slot obj) {
				if ((obj.get() & 0x80) != 0) return true;
				return false;
			}

			@Override
			public void setPropertyValue(Slot obj, Boolean value) {
				obj.set((obj.get() & 0x7f) | (value?0x80:0));
			}

			@Override
			public boolean isValidPropertyValue(Slot obj, Boolean value) {
				return true;
			}
		};
	}

	public static EncounterSet get(Saga2 rom, int index) {
		List<EncounterSet> sets = rom.getEncounterSets();

		if (sets == null) {
			sets = new ArrayList<EncounterSet>(COUNT);
			for (int i=0; i<COUNT; i++) {
				sets.add(new EncounterSet(rom, i));
			}
			rom.setEncounterSets(sets);
		}

		return sets.get(index);
	}

	public static void saveAll(Saga2 rom) {
		List<EncounterSet> sets = rom.getEncounterSets();

		if (sets != null) {
			for (EncounterSet set : sets) {
				set.save(rom);
			}
		}
	}

	/** Get the chance that this encounter set is used */
	public static int getChance(Saga2 rom, int index) {
		// bank reads take offsets relative to the 0x4000 bank window
		int v = rom.readUnsignedByte(CHANCE_BANK, CHANCE_ADDRESS - 0x4000 + index);
		// The chance is the drop from the previous byte, with 0x100 standing before the first
		// entry. For example, bytes 0xc0 then 0x80 give 0x40 for index 0 and 0x40 for index 1.
		int previous = 0x100;
		if (index > 0) previous = rom.readUnsignedByte(CHANCE_BANK, CHANCE_ADDRESS - 0x4000 + index - 1);
		return previous - v;
	}

	private int index;
	private ByteBuffer data;
	private Slot[] slots;

	private EncounterSet(Saga2 rom, int index) {
		this.index = index;
		data = ByteBuffer.allocate(LENGTH);
		rom.read(BANK, ADDRESS-0x4000+LENGTH*index, data, LENGTH);

		slots = new Slot[LENGTH];
		for(int i=0;i<slots.length;i++) {
			slots[i] = new Slot(this, i);
		}
	}

	public Slot getSlot(int index) {
		return slots[index];
	}

	private void save(Saga2 rom) {
		rom.write(BANK, ADDRESS-0x4000+LENGTH*index, data, LENGTH);
	}
}
