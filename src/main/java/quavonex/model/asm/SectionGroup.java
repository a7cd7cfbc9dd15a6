package quavonex.model.asm;

public class SectionGroup {
	
	public final String name;
	public final Section[] sections;
	
	/**
	 * The array is stored as given, so later changes to it show through this group.
	 */
	public SectionGroup(String name, Section[] sections) {
		this.name = name;
		this.sections = sections;
	}
	
	/**
	 * Single-section form where the section takes the group's name, so "map" is one section in
	 * bank 0x00 from 0x1900 to 0x3FFF.
	 */
	public SectionGroup(int bank, int addr, int end, String name) {
		this.name = name;
		sections = new Section[] {
			new Section(bank, addr, end, name),
		};
	}
	
	/**
	 * Bank 0x00 ranges lie below 0x4000, while the other banks use 0x4000 to 0x7FFF. No section
	 * covers 0x0104 to 0x014F, between entry and general_header.
	 */
	public static final SectionGroup[] asm_groups = new SectionGroup[] {
		//
		// System-specific ASM code
		//
		new SectionGroup("system", new Section[] {
			//
			// RST_xx routines are branched to absolutely, so they need their
			// own bank0 section. All RST_xx section size must fit into 8 bytes
			// (or it'll overwwrite other sections).
			//
			new Section(0x00, 0x0000, 0x0007, "rst_08"),
			new Section(0x00, 0x0008, 0x000F, "rst_10"),
			new Section(0x00, 0x0010, 0x0017, "rst_18"),
			new Section(0x00, 0x0018, 0x001F, "rst_20"),
			new Section(0x00, 0x0020, 0x0027, "rst_28"),
			new Section(0x00, 0x0028, 0x002F, "rst_30"),
			new Section(0x00, 0x0030, 0x0037, "rst_38"),
			
			//
			// Interrupt handlers, not accessible with RST.  Small enough to 
			// fit in with remaining RST routines.
			//
			new Section(0x00, 0x0040, 0x0047, "int_vblank"),
			new Section(0x00, 0x0048, 0x004A, "int_lcd_stat"),
			
			new Section(0x00, 0x004B, 0x00FF, "system"), 
	
			// 
			// ROM header. Starts with entry,
			// has reserved area to avoid general.
			//		
			new Section(0x00, 0x0100, 0x0103, "entry"),
		}),
		
		//
		// General ASM code
		//
		new SectionGroup("general", new Section[] {
			new Section(0x00, 0x0150, 0x01FF, "general_header"),
	
			// Most of commonly-used assembly
			new Section(0x00, 0x0200, 0x18FF, "general"), 
		}),
		
		new SectionGroup(0x00, 0x1900, 0x3FFF, "map"),
		
		new SectionGroup(0x01, 0x5000, 0x6FFF, "menu"),
		
		new SectionGroup(0x0C, 0x4000, 0x467F, "cscript"),
	
		new SectionGroup(0x0D, 0x4000, 0x4FFF, "battle"),
		new SectionGroup(0x0D, 0x5000, 0x63FF, "battle_animation"),
		
		new SectionGroup(0x0E, 0x4000, 0x49F4, "audio"),
		
		new SectionGroup(0x0F, 0x6080, 0x655F, "monster_gfx"), //TODO: end
	};
}
