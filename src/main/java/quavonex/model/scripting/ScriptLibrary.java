/*
 * Builds the fixed table of script functions used to match, assemble, disassemble and execute
 * script bytes. Each top-level entry sits at the array index equal to its own opcode, and null
 * fills the unused slots 0x05, 0x06, 0x2B and 0x36. Plain opcodes are SimpleFunction entries, with
 * argument formats, executors, interpolations or command types attached by chained calls. Opcode
 * families are SimpleLibFunction entries whose children check later bytes, chosen by each child's
 * level or offset. The class holds only this static array and cannot be instantiated.
 */
package quavonex.model.scripting;

import quavonex.model.scripting.ScriptDisassembler.TextCommand;

// library of script functions
public class ScriptLibrary
{
    /**
     * Nesting decides which byte each entry compares. Take the bytes 19 F0 0C: command (0x19,
     * level 0) compares the byte at index, its misc child (0xF0, level 1) compares the byte at
     * index+1, and screen-shake (offset 2) compares the byte at index+2, with no argument formats
     * after it. The length passed to LibFunction is 2 for command and its audio and misc
     * sub-libraries, and 1 for the single-byte families. Two top-level entries share the name end
     * (0x00 and 0x0E), so matchText("end") is true for both.
     */
    public static ScriptFunction[] functions =
    {
        new SimpleFunction(0x00, "end"),
        new SimpleFunction(0x01, "text-right")
            .addCommandType(TextCommand.RIGHT),
        new SimpleFunction(0x02, "text-left")
            .addCommandType(TextCommand.LEFT),
        new SimpleFunction(0x03, "text-up")
            .addCommandType(TextCommand.UP),
        new SimpleFunction(0x04, "text-down")
            .addCommandType(TextCommand.DOWN),
        null,
        null,
        new SimpleFunction(0x07, "text-raw")
            .addFormat(ArgFormat.BYTE)
            .addExecutor(Executor.RAW),

        new SimpleLibFunction(0x08, "sprite", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x04, "player", 1),
            new RangeFunction(0x05, 0x2A, "argument", 1),
            new SimpleFunction(0xFF, "player-argument", 1)})
            .addCommandType(TextCommand.SPRITE),
        new SimpleFunction(0x09, "encounter")
            .addFormat(ArgFormat.BYTE),
        new SimpleFunction(0x0A, "icon-trash")
            .addExecutor(Executor.TRASH),
        new SimpleFunction(0x0B, "prompt"),
        new SimpleFunction(0x0C, "window-show"),
        new SimpleFunction(0x0D, "window-hide")
            .addCommandType(TextCommand.PAGE),
        new SimpleFunction(0x0E, "end"),

        new SimpleFunction(0x0F, "window-draw"),
        new SimpleFunction(0x10, "npc-refresh"),
        new SimpleFunction(0x11, "wait")
            .addFormat(ArgFormat.BYTE),
        new SimpleFunction(0x12, "var-inc")
            .addFormat(ArgFormat.BYTE),
        new SimpleFunction(0x13, "var-dec")
            .addFormat(ArgFormat.BYTE),
        new SimpleFunction(0x14, "var-set")
            .addFormat(ArgFormat.BYTE)
            .addFormat(ArgFormat.BYTE),

        new SimpleFunction(0x15, "var-test")
        {
            // The anonymous subclass only overrides jump(). The later addFormat calls still apply
            // to it because addFormat returns this, so the array holds this subclass instance with
            // both formats attached. For bytes 15 a b, matchBinary compares the byte at index with
            // 0x15. Disassemble then appends var-test and passes the BYTE format and the reversed
            // nybble pair to ArgFormat.disassemble, starting at index+1.
            public int jump()
            {
                // The value is a constant, since jump() takes no arguments and cannot depend on
                // the operand bytes. All eight test-style entries in this table (0x15, 0x16, 0x17,
                // 0x1A, 0x1B, 0x43, 0x44 and 0x45) return the same 4.
                return 4;
            }
        }
        .addFormat(ArgFormat.BYTE)
        .addFormat(ArgFormat.reverse(ArgFormat.NYBBLE, ArgFormat.NYBBLE)),

        new SimpleFunction(0x16, "prompt-yes/no")
        {
            // Unlike var-test, this entry has no formats and no chained calls, so disassemble
            // appends only prompt-yes/no and hands ArgFormat an empty list. Execute has no
            // executor, so it writes nothing.
            public int jump() {return 4;}
        },

        new SimpleFunction(0x17, "item-test")
        {
            // item-test hands its one BYTE format to ArgFormat starting at index+1. No executor is
            // attached, so execute decodes that byte into its argument list and writes nothing to
            // the output stream.
            public int jump()
            {
                // This equals the other test entries' value. Changing it affects only opcode 0x17,
                // since each override is its own anonymous class.
                return 4;
            }
        }
        .addFormat(ArgFormat.BYTE),

        new SimpleFunction(0x18, "memo-set")
            .addFormat(ArgFormat.BYTE),

        new SimpleLibFunction(0x19, "command", 0, 2, new ScriptFunction[] {
            new ScriptCommandFunction(),
            new DoorCommandFunction(),
            new BattleDoorCommandFunction(),
            new SimpleLibFunction(0x07, "audio", 1, 2, new ScriptFunction[] {
                new RangeFunction(0x00, 0x3F, "music-switch", 2),
                new RangeFunction(0x40, 0x7F, "music-play", 2),
                new RangeFunction(0x80, 0xFF, "sound-play", 2)}),
            new SimpleFunction(0x09, "item", 1)
                .addFormat(ArgFormat.BYTE),
            new SimpleFunction(0x0A, "magi", 1)
                .addFormat(ArgFormat.BYTE),
            new SimpleFunction(0x0B, "item-force", 1)
                .addFormat(ArgFormat.BYTE),
            new NPCCommandFunction(),

            new SimpleFunction(0xF7, "player-transparency", 1)
                .addFormat(ArgFormat.TRANSPARENCY),
            new SimpleLibFunction(0xF0, "misc", 1, 2, new ScriptFunction[] {
                new SimpleFunction(0x05, "vehicle-stop", 2),
                new RangeFunction(0x08, 0x0B, "vehicle-start", 2),
                new SimpleFunction(0x0C, "screen-shake", 2),
                new SimpleFunction(0x0D, "map-refresh", 2),
                new SimpleFunction(0x0E, "screen-wipe-fade", 2),
                new SimpleFunction(0x0F, "screen-reverse-wipe-fade", 2),
                new SimpleFunction(0x10, "transition-corners", 2),
                new SimpleFunction(0x11, "screen-reverse-wipe-corners", 2),
                new SimpleFunction(0x12, "screen-flash", 2),
                new SimpleFunction(0x13, "screen-wipe-diamond", 2),
                new SimpleFunction(0x14, "screen-wipe-scroll", 2),
                new SimpleFunction(0x15, "player-hide", 2),
                new SimpleFunction(0x16, "player-show", 2),
                new SimpleFunction(0x17, "magi-remove", 2),
                new SimpleFunction(0x18, "magi-restore", 2)})}),

        new SimpleFunction(0x1A, "magi-test-count")
        {
            // magi-test-count has a single BYTE format. As with every jump() entry here, no
            // executor or interpolation is set, so its execute contributes no text or bytes.
            public int jump()
            {
                // Same constant 4. jump() is the only behaviour this subclass adds over a plain
                // SimpleFunction.
                return 4;
            }
        }
        .addFormat(ArgFormat.BYTE),

        new SimpleFunction(0x1B, "magi-test")
        {
            // magi-test has the same shape as magi-test-count: one BYTE format and an overridden
            // jump(). Only the opcode and the name differ, and those are what matchBinary and
            // matchText use to tell the two apart.
            public int jump()
            {
                // Returns 4 whatever the tested byte holds.
                return 4;
            }
        }
        .addFormat(ArgFormat.BYTE),

        new SimpleLibFunction(0x1C, "text-magi", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x0F, "argument", 1)
                .addInterpolation("(magi)MAGIA%02d"),
            new RangeFunction(0x20, 0x2F, "argument-2", 1)
                .addInterpolation("(magi)MAGIB%02d"),
            new SimpleFunction(0xFF, "player-argument", 1)
                .addInterpolation("(magi)MAGIpla")}),
        new SimpleLibFunction(0x1D, "text-magi-count", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x0F, "argument", 1)
                .addInterpolation("9"),
            new RangeFunction(0x20, 0x2F, "argument-2", 1)
                .addInterpolation("9"),
            new SimpleFunction(0xFF, "player-argument", 1)
                .addInterpolation("9")}),
        new SimpleLibFunction(0x1E, "text-gp", 0, 1, new ScriptFunction[] {
            new SimpleFunction(0x00, "party", 1)
                .addInterpolation("999999GP"),
            new RangeFunction(0x01, 0x0A, "argument", 1)
                .addInterpolation("999999GP")}),
        new SimpleLibFunction(0x1F, "text-name", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x04, "ord", 1)
                .addInterpolation("Ord%d"),
            new RangeFunction(0x05, 0x09, "abs", 1)
                .addInterpolation("Abs%d"),
            new RangeFunction(0x0A, 0x0C, "argument-battle", 1)
                .addInterpolation("BatName%d"),
            new SimpleFunction(0xFF, "argument", 1)
                .addInterpolation("Name")}),

        new SimpleFunction(0x20, "text-chomp")
            .addCommandType(TextCommand.CHOMP),
        new SimpleLibFunction(0x21, "text-monster", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x04, "player", 1)
                .addInterpolation("MnstrPl%d"),
            new RangeFunction(0x05, 0x0C, "argument", 1)
                .addInterpolation("MnstrAr%d"),
            new RangeFunction(0x0D, 0x0F, "argument-battle", 1)
                .addInterpolation("MnstrAB%d"),
            new SimpleFunction(0x10, "player-argument", 1)
                .addInterpolation("MnstrPAr"),
            new RangeFunction(0x11, 0x13, "enemy", 1)
                .addInterpolation("MnstrEn%d"),
            new SimpleFunction(0xFF, "fixed", 1)
                .addFormat(ArgFormat.BYTE)
                .addExecutor(Executor.MONSTER_EXECUTOR)}),
        new SimpleLibFunction(0x22, "text-item", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x0F, "argument-slot", 1)
                .addInterpolation("(sword)ItArg%02d"),
            new RangeFunction(0x10, 0x1F, "inventory", 1)
                .addInterpolation("(sword)ItInv%02d"),
            new RangeFunction(0x20, 0x27, "player-0", 1)
                .addInterpolation("(sword)ItP0.%02d"),
            new RangeFunction(0x28, 0x2F, "player-1", 1)
                .addInterpolation("(sword)ItP1.%02d"),
            new RangeFunction(0x30, 0x37, "player-2", 1)
                .addInterpolation("(sword)ItP2.%02d"),
            new RangeFunction(0x38, 0x3F, "player-3", 1)
                .addInterpolation("(sword)ItP3.%02d"),
            new RangeFunction(0x40, 0x47, "player-4", 1)
                .addInterpolation("(sword)ItP4.%02d"),
            new RangeFunction(0x48, 0x50, "player-argument", 1)
                .addInterpolation("(sword)ItPAr%02d"),
            new RangeFunction(0x60, 0x62, "argument-battle", 1)
                .addInterpolation("(sword)ItBAr%02d"),
            new SimpleFunction(0xFF, "fixed", 1)
                .addFormat(ArgFormat.BYTE)
                .addExecutor(Executor.ITEM_EXECUTOR)}),
        new SimpleLibFunction(0x23, "text-item-usage", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x0F, "argument-slot", 1)
                .addInterpolation("99"),
            new RangeFunction(0x10, 0x1F, "inventory", 1)
                .addInterpolation("99"),
            new RangeFunction(0x20, 0x27, "player-0", 1)
                .addInterpolation("99"),
            new RangeFunction(0x28, 0x2F, "player-1", 1)
                .addInterpolation("99"),
            new RangeFunction(0x30, 0x37, "player-2", 1)
                .addInterpolation("99"),
            new RangeFunction(0x38, 0x3F, "player-3", 1)
                .addInterpolation("99"),
            new RangeFunction(0x40, 0x47, "player-4", 1)
                .addInterpolation("99"),
            new RangeFunction(0x48, 0x50, "player-argument", 1)
                .addInterpolation("99")}),
        new SimpleLibFunction(0x24, "text-current-hp", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x04, "player", 1)
                .addInterpolation("999"),
            new SimpleFunction(0xFF, "player-argument", 1)
                .addInterpolation("999")}),
        new SimpleLibFunction(0x25, "text-max-hp", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x04, "player", 1)
                .addInterpolation("999"),
            new SimpleFunction(0xFF, "player-argument", 1)
                .addInterpolation("999")}),
        new SimpleFunction(0x26, "text-uint8")
            .addFormat(ArgFormat.BYTE)
            .addInterpolation("99"),
        new SimpleLibFunction(0x27, "text-str", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x04, "player", 1)
                .addInterpolation("99"),
            new SimpleFunction(0xFF, "player-argument", 1)
                .addInterpolation("99")}),
        new SimpleLibFunction(0x28, "text-def", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x04, "player", 1)
                .addInterpolation("99"),
            new SimpleFunction(0xFF, "player-argument", 1)
                .addInterpolation("99")}),
        new SimpleLibFunction(0x29, "text-agl", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x04, "player", 1)
                .addInterpolation("99"),
            new SimpleFunction(0xFF, "player-argument", 1)
                .addInterpolation("99")}),
        new SimpleLibFunction(0x2A, "text-mana", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x04, "player", 1)
                .addInterpolation("99"),
            new SimpleFunction(0xFF, "player-argument", 1)
                .addInterpolation("99")}),
        null,
        new SimpleFunction(0x2C, "text-magi-total")
            .addInterpolation("99"),
        new SimpleFunction(0x2D, "text-warp")
            .addFormat(ArgFormat.BYTE)
            .addExecutor(Executor.WARP_EXECUTOR),
        new SimpleFunction(0x2E, "cursor")
            .addCommandType(TextCommand.CURSOR),
        new SimpleFunction(0x2F, "text-x")
            .addInterpolation("(x74)"),
        new SimpleFunction(0x30, "text-uint16")
            .addFormat(ArgFormat.BYTE)
            .addInterpolation("65535"),
        new SimpleFunction(0x31, "nop"),
        new SimpleFunction(0x32, "select-force")
            .addFormat(ArgFormat.BYTE),
        new SimpleFunction(0x33, "gp-subtract")
            .addFormat(ArgFormat.WORD),
        new SimpleFunction(0x34, "select-party"),
        new SimpleLibFunction(0x35, "text-gp-n", 0, 1, new ScriptFunction[] {
            new SimpleFunction(0x00, "party", 1)
                .addFormat(ArgFormat.BYTE)
                .addExecutor(Executor.GP_N_EXECUTOR),
            new RangeFunction(0x01, 0x0A, "argument", 1)
                .addFormat(ArgFormat.BYTE)
                .addExecutor(Executor.GP_N_EXECUTOR)}),
        null,
        new SimpleFunction(0x37, "encounter-check"),
        new SimpleFunction(0x38, "guest"),
        new SimpleFunction(0x39, "cursor-text")
            .addInterpolation(" ")
            .addCommandType(TextCommand.CURSOR),
        new SimpleFunction(0x3A, "text-monster-count")
            .addFormat(ArgFormat.BYTE)
            .addInterpolation("9"),
        new SimpleLibFunction(0x3B, "text-status-or-max-hp", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x04, "player", 1)
                .addInterpolation("Stun"),
            new SimpleFunction(0xFF, "player-argument", 1)
                .addInterpolation("Stun")}),
        new SimpleFunction(0x3C, "text-resist")
            .addInterpolation("(x77)"),
        new SimpleFunction(0x3D, "text-weak")
            .addInterpolation("(x78)"),
        new SimpleFunction(0x3E, "restore"),
        new SimpleFunction(0x3F, "heal")
            .addFormat(ArgFormat.WORD),
        new SimpleFunction(0x40, "memo-clear")
            .addFormat(ArgFormat.BYTE),
        new SimpleLibFunction(0x41, "text-memo-bank", 0, 1, new ScriptFunction[] {
            new RangeFunction(0x00, 0x0F, "fixed", 1)
                .addExecutor(Executor.MEMO_BANK_EXECUTOR),
            new SimpleFunction(0xFF, "argument", 1)
                .addInterpolation("Memo-Name")}),
        new SimpleFunction(0x42, "memo-box"),

        new SimpleFunction(0x43, "stone-test")
        {
            // stone-test has no formats. Disassemble appends only the name, and assemble writes
            // the 0x43 byte and then passes ArgFormat.assemble an empty format list.
            public int jump()
            {
                // Constant 4, like the other test entries.
                return 4;
            }
        },

        new SimpleFunction(0x44, "music-test")
        {
            // music-test takes one BYTE operand, read from index+1 because this top-level entry
            // keeps offset 0.
            public int jump()
            {
                // Fixed at 4; the BYTE operand does not affect it.
                return 4;
            }
        }
        .addFormat(ArgFormat.BYTE),

        new SimpleFunction(0x45, "defeated-test")
        {
            // defeated-test is the last jump() entry in the table and reads one BYTE operand, like
            // music-test.
            public int jump()
            {
                // Returns 4, like the other seven overrides.
                return 4;
            }
        }
        .addFormat(ArgFormat.BYTE),

        new SimpleFunction(0x46, "order-reset"),
        new SimpleFunction(0x47, "jukebox"),
        new SimpleFunction(0x48, "battle-graphics-swap")
            .addFormat(ArgFormat.BYTE)
            .addFormat(ArgFormat.BYTE),
        new SimpleLibFunction(0x49, "text-save", 0, 1, new ScriptFunction[] {
            new SimpleFunction(0x00, "slot", 1)
                .addInterpolation("1"),
            new SimpleFunction(0x01, "count", 1)
                .addInterpolation("99"),
            new SimpleFunction(0x02, "magi", 1)
                .addInterpolation("99"),
            new SimpleFunction(0x03, "name", 1)
                .addInterpolation("Name"),
            new SimpleFunction(0x04, "current-hp", 1)
                .addInterpolation("999"),
            new SimpleFunction(0x05, "status-or-max-hp", 1)
                .addInterpolation("Stun")}),

        new SimpleFunction(0x4A, "text-accelerate-disable"),
        new SimpleFunction(0x4B, "memo")
            .addFormat(ArgFormat.BYTE)
            .addExecutor(Executor.MEMO_EXECUTOR),
        new SimpleFunction(0x4C, "teleport-disable"),
        new SimpleFunction(0x4D, "game-end")
    };

    // private constructor
    private ScriptLibrary()
    {
    }
}
