package quavonex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * GameMap's constructors are private so it can't be directly constructed.
 * An instance must be fetched instead:
 * <pre>GameMap map = GameMap.get(rom,map_address);</pre>
 */
public class GameMap
{
  public static final int BANK= 7;

  public static final int TRIGGER_MAX= 32;
  public static final int NPC_MAX= 256;

  //Range for packing the map and other structures in the ROM.
  private static final int MAP_SPACE_ADDRESS= 0x800;
  private static final int MAP_SPACE_LENGTH= 0x1F00;

  private Saga2 rom;
  private int address;
  private boolean encounter_flag;
  private GameTileMap tilemap;
  private int tileset;
  private int animation_speed;
  private int encounter_set;
  private int encounter_rate;
  private int trigger_tile_count;

  private int trigger_count;
  private Trigger triggers[];

  private int npc_gfx_count;
  private NPCGfx npc_gfx_info[];
  private int npc_count;
  private NPC npcs[];

  private int number= -1;

  public static GameMap get(Saga2 rom, int addr)
  {
    Map<Integer,GameMap> maps= rom.getMaps();
    GameMap map= maps.get(addr);
    if(map == null) {
      map= new GameMap(rom, addr);
      maps.put(addr, map);
    }
    return map;
  }

  public static List<GameMap> getAll(Saga2 rom) {
    Map<Integer,GameMap> maps= rom.getMaps();
    List<GameMap> list= new ArrayList<GameMap>(maps.values());

    //Sort list by address.
    Collections.sort(list, new Comparator<GameMap>() {
      public int compare(GameMap map1, GameMap map2) {
        return Integer.compare(map1.address(), map2.address());
      }
    });

    return list;
  }

  public static void findAll(Saga2 rom) {
    //Ensure doors are constructed.
    GameDoors.get(rom);

    List<GameMap> maps= getAll(rom);

    int address= MAP_SPACE_ADDRESS;
    int end= address + MAP_SPACE_LENGTH;

    // Maps are visited in address order, so each gap between the end of one map and the start of
    // the next is scanned. Maps found during the scan are not in this list.
    for(GameMap map: maps) {
      findMapsAt(rom, address, map.address);

      // Advance base address past the current map.
      address= map.address + map.size();
    }

    //Scan to end of map space.
    findMapsAt(rom, address, end);

    List<GameMap> maps1= getAll(rom);

    //Number known maps.
    for(GameMap map: maps1) {
      if(map.number == -1) {
        map.number= rom.getMapNumber();
      }
    }
  }

  /**
   * Find missed maps between the base address and the first mapped address.
   *
   * @param rom ROM object to use.
   * @param address Base address to start searching at.
   * @param end Last address that will be searched.
   */
  private static void findMapsAt(Saga2 rom, int address, int end) {
    int minimumMapSize= 5;
    // Steps in 5-byte units, the smallest possible map size. A run of 5 zero bytes is taken as
    // unused space, which is what saveAll() leaves after the last map. Any other byte is parsed as
    // a map start, and that map registers itself through get().
    while(address + minimumMapSize <= end) {
      //Check address for a skipped map.
      //Test for a zero based tile map address.
      boolean zero= true;
      for(int i= 0; i < minimumMapSize; ++i) {
        if(rom.readUnsignedByte(BANK, address + i) != 0) {
          zero= false;
          break;
        }
      }

      if(!zero) {
        //Map probably started at this address.
        GameMap next= GameMap.get(rom, address);

        //Advance base address past the current map.
        address += next.size();
      } else {
        //Not a map so advance base address.
        address += minimumMapSize;
      }
    }
  }

  public static GameMap addMap(Saga2 rom) {
    GameMap map= new GameMap(rom);
    rom.getMaps().put(map.address(), map);
    return map;
  }

  public static void removeMap(Saga2 rom, GameMap map) {
    Map<Integer,GameMap> maps= rom.getMaps();
    for(Integer address: maps.keySet()) {
      if(maps.get(address) == map) {
        // Stop right after removing so the keySet iterator is not advanced after the map has
        // changed, which would throw ConcurrentModificationException.
        maps.remove(address);
        break;
      }
    }

    //Also remove doors in this map.
    GameDoors.removeMap(rom, map);
  }

  /**
   * Called just before a tile map is removed. Changes map using the tile map
   * to use another one.
   *
   * @param rom ROM being edited.
   * @param tilemap Tile map to be removed.
   */
  public static void removeTileMap(Saga2 rom, GameTileMap tilemap) {
    // The replacement is the first other tile map, or null when none remain.
    List<GameMap> maps= getAll(rom);
    List<GameTileMap> tilemaps= GameTileMap.getAll(rom);

    //Find a new tile map.
    GameTileMap replacement= null;
    for(GameTileMap r: tilemaps) {
      if(r != tilemap) {
        replacement= r;
        break;
      }
    }

    for(GameMap map: maps) {
      if(map.tilemap == tilemap) {
        map.tilemap= replacement;
      }
    }
  }

  public static void relocate(Saga2 rom, Relocation relocation) {
    int addr= MAP_SPACE_ADDRESS;
    int length= MAP_SPACE_LENGTH;

    List<GameMap> maps= getAll(rom);

    //Check for space.
    int totalSize= 0;
    for(GameMap map: maps) {
      totalSize+= map.size();
    }

    // Checked before anything is moved, so a failing relocation leaves every map where it was.
    if(totalSize > length) {
      throw new IllegalStateException("not enough space");
    }

    // Packs maps back to back in address order from the start of map space.
    for(GameMap map: maps) {
      relocation.relocate(map, addr);
      addr+= map.size();
    }
  }

  /**
   * Verify map data is okay for saving.
   *
   * @param rom ROM object being checked.
   * @param messages List to place error message(s) into.
   *
   * @return True if all map data is okay, false if not. If false then messages
   *   will contain a list of errors.
   */
  public static boolean saveCheck(Saga2 rom, List<String> messages) {
    //Verify sum of all map header data is less than maximum length.
    boolean okay= true;
    if(getSize(rom) > getMaxSize(rom)) {
      messages.add("Map header data is too large!");
      okay= false;
    }
    // A map made while no tile maps existed has none, and save() cannot write it.
    for(GameMap map: rom.getMaps().values()) {
      if(map.tilemap == null) {
        messages.add("Map " + map.getNumber() + " has no tile map!");
        okay= false;
      }
    }

    return okay;
  }

  public static void saveAll(Saga2 rom) {
    int address= MAP_SPACE_ADDRESS;

    // Map values come in no particular order, so the highest end address is tracked rather than
    // the last one written.
    for(GameMap map: rom.getMaps().values()) {
      map.save(rom);

      //Keep track of maximum address used.
      address= Math.max(address, map.address + map.size());
    }

    //Clear remaining region to zero.
    final int end= MAP_SPACE_ADDRESS + MAP_SPACE_LENGTH;
    while(address < end) {
      rom.writeByte(BANK, address, 0);
      ++address;
    }
  }

  /**
   * Get sum of sizes of all map headers.
   *
   * @param rom ROM object to check.
   *
   * @return Size of all map headers, in bytes.
   */
  public static int getSize(Saga2 rom) {
    int size= 0;
    for(GameMap map: rom.getMaps().values()) {
      size+= map.size();
    }

    return size;
  }

  public static int getMaxSize(Saga2 rom) {
    return MAP_SPACE_LENGTH;
  }

  public Saga2 getRom() { return rom; }

  public int address() { return address; }

  public void setAddress(int addr) { address= addr; }

  /**
   * Byte count must match what save() writes and the constructor reads: 4 header bytes (tile map
   * word, tileset, flags), 2 encounter bytes only when the flag is set, a trigger count byte plus
   * 2 per trigger, then, if there are NPCs or NPC graphics, one byte per graphic, an 0xFF
   * terminator only when fewer than 6 graphics, 6 bytes per NPC, a closing 0xFF and, with a full
   * list of NPC_MAX NPCs, one byte more. Example:
   * encounters on, 3 triggers, 2 graphics, 4 NPCs gives 4+2+1+6+2+1+24+1 = 41.
   */
  public int size() {
    int size= 4;
    if(encounter_flag) {size+= 2;}
    ++size;
    size+= trigger_count * 2;
    if(npc_gfx_count > 0 || npc_count > 0) {
      size+= npc_gfx_count;
      if(npc_gfx_count < getNPCGfxMaximum()) {
        ++size;
      }
      size+= npc_count * 6;
      ++size;
      if(npc_count == NPC_MAX) {++size;}
    }

    return size;
  }

  public static PropertyInterface<GameMap, GameTileMap> propertyTileMap() {
    return new AbstractPropertyInterface<GameMap, GameTileMap>() {
      public GameTileMap getPropertyValue(GameMap obj) {
        return obj.getTileMap();
      }

      public void setPropertyValue(GameMap obj, GameTileMap value) {
        obj.tilemap= value;
      }

      public boolean isValidPropertyValue(GameMap obj, GameTileMap value) {
        if(value != null) {return true;} else {return false;}
      }
    };
  }

  public static PropertyInterface<GameMap, Integer> propertyTileSet() {
    return new AbstractPropertyInterface<GameMap, Integer>() {
      public Integer getPropertyValue(GameMap obj) {
        return obj.tileset;
      }

      public void setPropertyValue(GameMap obj, Integer value) {
        obj.tileset= value;
      }

      public boolean isValidPropertyValue(GameMap obj, Integer value) {
        if(value >= 0 && value < GameTileSet.COUNT) {return true;} else {return false;}
      }
    };
  }

  public static PropertyInterface<GameMap, Integer> propertyAnimationSpeed() {
    return new AbstractPropertyInterface<GameMap, Integer>() {
      public Integer getPropertyValue(GameMap obj) {
        return obj.getAnimationSpeed();
      }

      public void setPropertyValue(GameMap obj, Integer value) {
        obj.setAnimationSpeed(value);
      }

      public boolean isValidPropertyValue(GameMap obj, Integer value) {
        if(value >= 0 && value <= 3) {return true;} else {return false;}
      }
    };
  }

  public static PropertyInterface<GameMap, Boolean> propertyEncounterFlag() {
    return new AbstractPropertyInterface<GameMap, Boolean>() {
      public Boolean getPropertyValue(GameMap obj) {
        return obj.getEncounterFlag();
      }

      public void setPropertyValue(GameMap obj, Boolean value) {
        obj.setEncounterFlag(value);
      }

      public boolean isValidPropertyValue(GameMap obj, Boolean value) {
        return true;
      }
    };
  }

  public static PropertyInterface<GameMap, Integer> propertyEncounterSet() {
    return new PropertyInterface<GameMap, Integer>() {
      public Integer getPropertyValue(GameMap obj) {
        return obj.getEncounterSet();
      }

      public void setPropertyValue(GameMap obj, Integer value) {
        obj.setEncounterSet(value);
      }

      public boolean isValidPropertyValue(GameMap obj, Integer value) {
        if(value >= 0 && value <= 0xFF) {return true;} else {return false;}
      }

      public boolean isPropertyEnabled(GameMap obj) {
        return obj.getEncounterFlag();
      }
    };
  }

  public static PropertyInterface<GameMap, Integer> propertyEncounterRate() {
    return new PropertyInterface<GameMap, Integer>() {
      public Integer getPropertyValue(GameMap obj) {
        return obj.getEncounterRate();
      }

      public void setPropertyValue(GameMap obj, Integer value) {
        obj.setEncounterRate(value);
      }

      public boolean isValidPropertyValue(GameMap obj, Integer value) {
        if(value >= 0 && value <= 0xFF) {return true;} else {return false;}
      }

      public boolean isPropertyEnabled(GameMap obj) {
        return obj.getEncounterFlag();
      }
    };
  }

  public static PropertyInterface<GameMap, Integer> propertyTriggerTileCount() {
    return new AbstractPropertyInterface<GameMap, Integer>() {
      public Integer getPropertyValue(GameMap obj) {
        return obj.getTriggerTileCount();
      }

      public void setPropertyValue(GameMap obj, Integer value) {
        obj.setTriggerTileCount(value);
      }

      public boolean isValidPropertyValue(GameMap obj, Integer value) {
        if(value >= 0 && value <= trigger_tile_count_mask) {return true;} else {return false;}
      }
    };
  }

  public int getAnimationSpeed() { return animation_speed; }

  public void setAnimationSpeed(int speed) { animation_speed= speed; }

  public boolean getEncounterFlag() { return encounter_flag; }

  public void setEncounterFlag(boolean value) {
    encounter_flag= value;
  }

  public int getEncounterSet() { return encounter_set; }

  public void setEncounterSet(int enctr_set) { encounter_set= enctr_set; }

  public int getEncounterRate() { return encounter_rate; }

  public void setEncounterRate(int rate) { encounter_rate= rate; }

  public GameTileSet getTileSet() { return GameTileSet.get(rom, tileset); }

  public GameTileMap getTileMap() { return tilemap; }

  public int getTriggerTileCount() { return trigger_tile_count; }

  public void setTriggerTileCount(int count) { trigger_tile_count= count; }

  public boolean isTriggerTile(int tile) {
    // Only the low 5 bits pick the tile, and trigger tiles start at 3. Example: with a count of 4,
    // tiles 3 to 6 match, and so does 35 because it masks to 3.
    tile&= 0x1F;
    int trigger_index= tile - GameTileSet.TRIGGER_TILE_OFFSET;

    if(trigger_index >= 0 && trigger_index < getTriggerTileCount()) {
      return true;
    } else {
      return false;
    }
  }

  public int getNPCGfxCount() { return npc_gfx_count; }

  public int getNPCGfxMaximum() { return 6; }

  public NPCGfx getNPCGfx(int index) { return npc_gfx_info[index]; }

  public void addNPCGfx(NPCGfx npc_gfx) {
    // Parsed maps without NPCs never allocate these arrays, so they are created on first add.
    // There is no bound check, so a seventh graphic throws ArrayIndexOutOfBoundsException.
    if(npc_gfx_info == null) {
      npc_gfx_info= new NPCGfx[getNPCGfxMaximum()];
    }

    npc_gfx_info[npc_gfx_count]= npc_gfx;
    ++npc_gfx_count;
  }

  /**
   * Slots past the count are null, so an index beyond the list throws here. Later entries shift
   * down to keep the list without gaps.
   */
  public void removeNPCGfx(int index) {
    if(npc_gfx_info[index] == null) {
      throw new IllegalStateException();
    }

    --npc_gfx_count;
    while(index < npc_gfx_count) {
      npc_gfx_info[index]= npc_gfx_info[index + 1];
      ++index;
    }

    npc_gfx_info[index]= null;
  }

  public int getNPCCount() { return npc_count; }

  public NPC getNPC(int index) { return npcs[index]; }

  public void addNPC(NPC npc) {
    // Allocated lazily for the same reason as the NPC graphics array.
    if(npcs == null) {npcs= new NPC[NPC_MAX];}

    npcs[npc_count]= npc;
    ++npc_count;
  }

  public void removeNPC(int index) {
    if(npcs[index] == null) {
      throw new IllegalStateException();
    }

    --npc_count;
    while(index < npc_count) {
      npcs[index]= npcs[index + 1];
      ++index;
    }

    npcs[index]= null;
  }

  /** @return Number of triggers contained in this map. */
  public int getTriggerCount() { return trigger_count; }

  /**
   * Get specified trigger.
   *
   * @param trigger_index Index of trigger to use.
   *
   * @return Specified trigger object.
   */
  public Trigger getTrigger(int trigger_index) {
    return triggers[trigger_index];
  }

  public void addTrigger(Trigger trigger) {
    // The array always holds TRIGGER_MAX entries, so a 33rd trigger throws
    // ArrayIndexOutOfBoundsException.
    triggers[trigger_count]= trigger;
    ++trigger_count;
  }

  public void removeTrigger(int index) {
    if(triggers[index] == null) {
      throw new IllegalStateException();
    }

    --trigger_count;
    while(index < trigger_count) {
      triggers[index]= triggers[index + 1];
      ++index;
    }

    triggers[index]= null;
  }

  /** Get map number. */
  public int getNumber() { return number; }

  private void save(Saga2 rom)
  {
    int addr= address;

    boolean has_npcs= npc_count > 0 || npc_gfx_count > 0;

    // saveCheck has made sure that the tile map is set.
    addr= rom.writeWord(BANK, addr, tilemap.address());
    addr= rom.writeByte(BANK, addr, tileset);
    // Layout is bit 7 NPCs present, bit 6 encounters, bits 4-5 animation speed, bits 0-3 trigger
    // tile count. Nothing is masked, so speed must stay within 0..3 and the count within 0..15.
    // Example: NPCs, no encounters, speed 2, count 5 gives 0xA5.
    int flags=
      (has_npcs ? 0x80 : 0) | (encounter_flag ? 0x40 : 0) |
        animation_speed << 4 | trigger_tile_count;
    addr= rom.writeByte(BANK, addr, flags);
    // Encounter bytes are written only when the flag is set, matching isPropertyEnabled on the
    // encounter properties.
    if(encounter_flag) {
      addr= rom.writeByte(BANK, addr, encounter_set);
      addr= rom.writeByte(BANK, addr, encounter_rate);
    }
    addr= rom.writeByte(BANK, addr, trigger_count);
    for(int trigger_index= 0; trigger_index < trigger_count; ++trigger_index) {
     addr= triggers[trigger_index].save(rom, addr);
    }

    if(has_npcs) {
      for(int npc_gfx_index= 0; npc_gfx_index < npc_gfx_count; ++npc_gfx_index) {
        addr= npc_gfx_info[npc_gfx_index].save(rom, addr);
      }
      if(npc_gfx_count < getNPCGfxMaximum()) {
        addr= rom.writeByte(BANK, addr, 0xFF);
      }

      for(int npc_index= 0; npc_index < npc_count; ++npc_index) {
        addr= npcs[npc_index].save(rom, addr);
      }

      addr= rom.writeByte(BANK, addr, 0xFF);
      if(npc_count == NPC_MAX) {
        addr= rom.writeByte(BANK, addr, 0xFF);
      }
    }
  }

  private GameMap(Saga2 rom, int addr) {
    this.rom= rom;
    address= addr;

    //Load map header.
    int tilemap_address= rom.readUnsignedWord(BANK, addr);
    addr+= 2;

    tilemap= GameTileMap.get(rom, tilemap_address);

    tileset= rom.readUnsignedByte(BANK, addr++);

    int flags= rom.readUnsignedByte(BANK, addr++);

    trigger_tile_count= (flags & trigger_tile_count_mask);
    animation_speed= ((flags >> 4) & 0x3);
    boolean has_npcs= (flags & 0x80) != 0;
    encounter_flag= (flags & 0x40) != 0;

    // Encounter bytes are present in the ROM only when bit 6 is set, otherwise both values read as
    // 0.
    if(encounter_flag) {
      encounter_set= rom.readUnsignedByte(BANK, addr++);
      encounter_rate= rom.readUnsignedByte(BANK, addr++);
    } else {
      encounter_set= encounter_rate= 0;
    }

    trigger_count= rom.readUnsignedByte(BANK, addr++);
    triggers= new Trigger[TRIGGER_MAX];
    for(int trigger_index= 0; trigger_index < trigger_count; ++trigger_index) {
      triggers[trigger_index]= new Trigger(rom.readUnsignedWord(BANK, addr));
      addr+= 2;
    }

    if(has_npcs) {
      npc_gfx_count= 0;
      npc_gfx_info= new NPCGfx[getNPCGfxMaximum()];

      // With all 6 graphics slots used there is no 0xFF terminator, so reading stops at the
      // maximum without consuming one.
      while(npc_gfx_count < getNPCGfxMaximum()) {
        int npc_gfx= rom.readUnsignedByte(BANK, addr++);
        if(npc_gfx == 0xFF) {break;}

        npc_gfx_info[npc_gfx_count]= new NPCGfx(npc_gfx);
        ++npc_gfx_count;
      }

      npc_count= 0;
      npcs= new NPC[NPC_MAX];

      // Each NPC takes 6 bytes, and its first byte doubles as the end marker, so an NPC can never
      // start with 0xFF.
      for(;;) {
        int npc= rom.readUnsignedByte(BANK, addr++);
        if(npc == 0xFF) {
          //End-of-list.

          //Check if the NPC list is full.
          if(npc_count == NPC_MAX) {
            //Skip an extra byte.
            ++addr;
          }
          break;
        } else {
          if(npc_count >= NPC_MAX) {
            throw new IllegalStateException();
          } else {
            npcs[npc_count]= new NPC(rom, addr - 1);
            ++npc_count;
          }
        }
        addr+= 5;
      }
    } else {
      npc_gfx_count= 0;
      npc_count= 0;
    }

    // Parsing must consume exactly size() bytes, so any change to the layout has to be made in
    // size(), save() and here together or loading throws.
    if(size() != addr - address) {
      throw new IllegalStateException("size: " + size() + "," +
        Integer.toHexString(addr) + "," + Integer.toHexString(address) + ", " +
        (addr - address));
    }
  }

  /**
   * Create empty map. This map will have a null tile map if no tile maps
   * exist.
   *
   * @param rom ROM object being used.
   */
  private GameMap(Saga2 rom) {
    this.rom= rom;
    {
      //Get controlled map number.
      number= rom.getMapNumber();

      //Default address is in ROM space.
      address= 0x8000 + number;
    }
    encounter_flag= false;
    {
      //Get tile map list.
      List<GameTileMap> tilemaps= GameTileMap.getAll(rom);

      //Link new map to a tile map by default.
      if(!tilemaps.isEmpty()) {
        tilemap= tilemaps.get(0);
      }
    }
    tileset= 0;

    animation_speed= 0;
    trigger_tile_count= 0;
    trigger_count= 0;
    triggers= new Trigger[TRIGGER_MAX];
    npc_gfx_count= 0;
    npc_gfx_info= new NPCGfx[getNPCGfxMaximum()];

    npc_count= 0;
    npcs= new NPC[NPC_MAX];
  }

  private static final int trigger_tile_count_mask= 15;
}
