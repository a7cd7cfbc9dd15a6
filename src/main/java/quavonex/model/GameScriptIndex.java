/*
 * Loads five script banks from fixed ROM locations into lists, keeps one instance per rom through
 * get, and writes the banks back in save. Each bank starts with a directory of little-endian word
 * pointers, each being a bank offset plus 0x4000. Scripts follow the directory, so the first
 * pointer also tells the constructor how many entries there are. The memo bank has sixteen section
 * pointers and Name blocks in front of its scripts. Editing adds or removes only the last script
 * of a bank. saveCheck compares size with maxsize, while save itself lays the bank out without
 * checking.
 */
package quavonex.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import quavonex.model.scripting.Name;

/**
 * GameScriptIndex: A high-level view of the game's scripting data, and
 * its persistent storage in memory.
 * 
 * There are five banks of script data: two normal banks, a battle bank,
 * a memo bank and a box bank.
 *
 */
public class GameScriptIndex
{
	/**
	 * BOX banks keep their items in boxscripts and the other types in scripts; MEMO banks also
	 * fill sections.
	 */
	public enum Type { NORMAL, BATTLE, MEMO, BOX }
	
	public static final int SCRIPT1_INDEX = 0;
	public static final int SCRIPT2_INDEX = 1;
	public static final int MEMO_INDEX = 3;
	public static final int SECTION_LENGTH = 16; 
	
	private static final int MEMO_SECTIONS = 16;
	
	private static class ScriptBank
	{
		public Type type;
		public int rombank;
		public int startaddr; // offset within the ROM bank
		/**
		 * maxlength caps the script count (length), while maxsize is the byte limit that saveCheck
		 * compares with size().
		 */
		public int maxlength;
		public int length;
		public int maxsize;
		public List<Script> scripts;
		public List<BoxScript> boxscripts;
		public List<Name> sections; // for memo banks only
	}
	
	/**
	 * The first call parses the ROM and caches the result on it, so later calls return the same
	 * edited instance until it is saved.
	 */
	public static GameScriptIndex get(Saga2 rom)
	{
		GameScriptIndex scr = rom.getScriptIndex();
		if (null == scr)
		{
			scr = new GameScriptIndex(rom);
			rom.setScriptIndex(scr);
		}
		return scr;
	}
	
	public static boolean saveCheck(Saga2 rom, List<String> messages)
	{
		GameScriptIndex scr = get(rom);
		return scr.saveCheck(messages);
	}
	
	public static void saveAll(Saga2 rom)
	{
		GameScriptIndex scr = get(rom);
		scr.save(rom);
	}
	
	private void save(Saga2 rom)
	{
		for (ScriptBank bank : banks)
		{
			int saddr = bank.startaddr;					// for writing the index
			// Script data starts right after the script directory; for the memo bank both offsets
			// are moved past the section directory below.
			int baddr = bank.startaddr + bank.length*2;	// for assembling the bank
			
			if (bank.type == Type.MEMO)
			{
				// section entries before the script directory
				baddr += MEMO_SECTIONS*2;
				saddr += MEMO_SECTIONS*2;
				ByteBuffer dir = ByteBuffer.allocate(MEMO_SECTIONS*2);
				dir.order(ByteOrder.LITTLE_ENDIAN);
				
				for (int x=0; x<MEMO_SECTIONS; x++)
				{
					// Example: memo bank at 0x0250 with 10 scripts: baddr starts at
					// 0x0250+20+32=0x0284, so the first section pointer is 0x4284 and the script
					// directory sits at 0x0270.
					dir.putShort(x*2, (short)(0x4000 + baddr));
					Name sec = bank.sections.get(x);
					// The value Name.save returns becomes the next free offset, so the sections
					// are packed back to back before the scripts.
					baddr = sec.save(rom, bank.rombank, baddr);
				}
				rom.write(bank.rombank, bank.startaddr, dir, MEMO_SECTIONS*2);
			}
			
			ByteBuffer dir = ByteBuffer.allocate(bank.length*2);
			dir.order(ByteOrder.LITTLE_ENDIAN);
			
			for (int x=0; x<bank.length; x++)
			{
				int length;
				if (bank.type==Type.BOX)
				{
					BoxScript scr = bank.boxscripts.get(x);
					scr.save(rom, bank.rombank, baddr);
					length = scr.size();
				}
				else
				{
					Script scr = bank.scripts.get(x);
					scr.save(rom, bank.rombank, baddr);
					length = scr.size();
				}
				
				// Each entry points to where its script was just written, so scripts are packed in
				// list order.
				dir.putShort(x*2, (short)(0x4000 + baddr));
				baddr += length;
			}
			rom.write(bank.rombank, saddr, dir, bank.length*2);
			// An empty bank is marked by a first word of 0, which the loader reads as empty. The
			// memo bank's first word is a section pointer and stays.
			if (bank.length == 0 && bank.type != Type.MEMO)
				rom.writeWord(bank.rombank, saddr, 0);
		}
	}
	
	private boolean saveCheck(List<String> messages)
	{
		boolean ok = true;
		for (int x=0; x<banks.length; x++)
		{
			// Messages number banks from 1, matching index+1.
			if (this.size(x) > this.maxSize(x))
			{
				if (banks[x].type == Type.MEMO)
					messages.add("The memo bank is overflowing!");
				else
					messages.add("Script bank " + (x+1) + " is overflowing!");
				ok = false;
			}
		}
		return ok;
	}
	
	private ScriptBank[] banks;
	private Saga2 rom;
	
	private GameScriptIndex(Saga2 rom)
	{
		this.rom = rom;
		banks = new ScriptBank[5];
		for (int x=0; x<banks.length; x++)
			banks[x] = new ScriptBank();
		
		banks[SCRIPT1_INDEX].type = Type.NORMAL;
		banks[SCRIPT2_INDEX].type = Type.NORMAL;
		banks[    2        ].type = Type.BATTLE;
		banks[MEMO_INDEX   ].type = Type.MEMO;
		banks[    4        ].type = Type.BOX;
		
		banks[SCRIPT1_INDEX].rombank = 0xB;
		banks[SCRIPT2_INDEX].rombank = 0xA;
		banks[    2        ].rombank = 0xB;
		banks[MEMO_INDEX   ].rombank = 0xF;
		banks[    4        ].rombank = 0xB;

		banks[SCRIPT1_INDEX].startaddr =   0x0000;
		banks[SCRIPT2_INDEX].startaddr =   0x0000;
		banks[    2        ].startaddr =   0x2B80;
		banks[MEMO_INDEX   ].startaddr =   0x0250;
		banks[    4        ].startaddr =   0x3400;

		banks[SCRIPT1_INDEX].maxlength =  256;
		banks[SCRIPT2_INDEX].maxlength =  256;
		banks[    2        ].maxlength =  256;
		banks[MEMO_INDEX   ].maxlength =  256;
		banks[    4        ].maxlength =  256;

		banks[SCRIPT1_INDEX].maxsize =  0x2B80;
		banks[SCRIPT2_INDEX].maxsize =  0x3E3F;
		banks[    2        ].maxsize =  0x087F;
		banks[MEMO_INDEX   ].maxsize =  0x1DE8;
		banks[    4        ].maxsize =  0x0C00;
		
		for (ScriptBank bank : banks)
		{
			// read script addresses

			int saddr = rom.readUnsignedWord(bank.rombank, bank.startaddr);

			// A first word of 0 means the bank is empty. Otherwise the first pointer must lie
			// between the bank start and 0x8000 in the 0x4000-based range. Because scripts follow
			// the directory, the count is the distance in words. For example, the battle bank at
			// 0x2B80 with first word 0x6B90 gives (0x6B90-0x6B80)/2 = 8.
			if (saddr==0)
				bank.length = 0;
			else if (saddr >= (bank.startaddr + 0x4000) && saddr < 0x8000)
			{
				if ((saddr - bank.startaddr) % 2 != 0)
					throw new IllegalStateException();
				else
					bank.length = (saddr - (bank.startaddr + 0x4000))/2;
			}
			else
				throw new IllegalStateException();
			
			// The memo bank's first pointer also skips the section directory. For example, 0x4284
			// gives (0x4284-0x4250)/2 = 26 words, minus 16, which is 10 scripts.
			if (bank.type == Type.MEMO)
				bank.length -= MEMO_SECTIONS;
			
			// A memo bank whose first word is 0 ends up at -16 and is rejected here.
			if (bank.length > bank.maxlength || bank.length < 0)
				throw new IllegalStateException();
			
			saddr = bank.startaddr;
			if (bank.type == Type.MEMO)
			{
				bank.sections = new ArrayList<Name>(bank.length);
				for (int x=0; x<MEMO_SECTIONS; x++)
				{
					// Each section is read at its pointer minus 0x4000.
					Name sec = new Name(rom, bank.rombank, 
							rom.readUnsignedWord(bank.rombank, saddr + 2*x) - 0x4000);
					bank.sections.add(sec);
				}
				// The script directory starts after the sixteen section words.
				saddr += 2 * MEMO_SECTIONS;
			}

			if (bank.type == Type.BOX)
				bank.boxscripts = new ArrayList<BoxScript>(bank.length);
			else
				bank.scripts = new ArrayList<Script>(bank.length);
			
			for (int x=0; x<bank.length; x++)
			{
				if (bank.type == Type.BOX)
				{
					BoxScript scr = new BoxScript(rom, bank.rombank,
							rom.readUnsignedWord(bank.rombank, saddr + 2*x) - 0x4000);
					bank.boxscripts.add(scr);
				}
				else
				{
					Script scr = new Script(rom, bank.rombank,
							rom.readUnsignedWord(bank.rombank, saddr + 2*x) - 0x4000);
					bank.scripts.add(scr);
				}
			}
		}
	}
	
	public int getBankCount()
	{
		return banks.length;
	}
	
	public Type getType(int bankindex)
	{
		return banks[bankindex].type;
	}
	
	public int getCount(int bankindex)
	{
		return banks[bankindex].length;
	}
	
	public int getMaxCount(int bankindex)
	{
		return banks[bankindex].maxlength;
	}
	
	public Script getScript(int bankindex, int index)
	{
		ScriptBank bank = banks[bankindex];
		if (bank.type == Type.BOX)
			return bank.boxscripts.get(index).getScript();
		else
			return bank.scripts.get(index);
	}

	public BoxScript getBoxScript(int bankindex, int index)
	{
		ScriptBank bank = banks[bankindex];
		if (bank.type == Type.BOX)
			return bank.boxscripts.get(index);
		else
			return null;
	}
	
	public Name getSection(int bankindex, int section)
	{
		// Only the memo bank fills sections; for other banks the field is null.
		return banks[bankindex].sections.get(section);
	}
	
	/**
	 * Counts the same bytes that save lays out: the directories plus every script and, for memo,
	 * every section.
	 */
	public int size(int bankindex)
	{
		int size = 0;
		
		ScriptBank bank = banks[bankindex];
		
		// directory length
		size += bank.length*2;
		
		// script lengths
		if (bank.type == Type.BOX)
		{
			for (BoxScript scr : bank.boxscripts)
				size += scr.size();
		}
		else
		{
			for (Script scr : bank.scripts)
				size += scr.size();
		}
		
		// there are extra data segments for the memo bank
		if (bank.type == Type.MEMO)
		{
			size += MEMO_SECTIONS*2;
			for (Name name : bank.sections)
				size += name.size();
		}
		
		return size;		
	}
	
	public int maxSize(int bankindex)
	{
		return banks[bankindex].maxsize;
	}
	
	public Script createScript(int bankindex)
	{
		Script ls = null;
		ScriptBank bank = banks[bankindex];
		// Returns null when the bank is full; otherwise the new script is appended, so its index
		// is the old count.
		if (bank.length < bank.maxlength)
		{
			if (bank.type == Type.BOX)
			{
				BoxScript bls = new BoxScript(rom);
				bank.boxscripts.add(bls);
				ls = bls.getScript();
			}
			else
			{
				ls = new Script(rom);
				bank.scripts.add(ls);
			}
			bank.length ++;
		}
		return ls;
		
	}
	
	public void deleteScript(int bankindex)
	{
		ScriptBank bank = banks[bankindex];
		// Only the last script can be removed; on an empty bank nothing happens.
		if (bank.length > 0)
		{
			bank.length--;
			if (bank.type == Type.BOX)
				bank.boxscripts.remove(bank.length);
			else
				bank.scripts.remove(bank.length);
		}
	}
}
