package quavonex.model.cscripting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import quavonex.model.Saga2;
import quavonex.model.asm.Symbols;

/**
 * Disassembles C-scripts.
 */
public class CScriptDisassembler {

    /**
     * Performs C-script disassembly.
     */
    public static void disassemble(Saga2 rom, Path data_path) throws IOException {
        Symbols sym = new Symbols();
        StringBuilder out = new StringBuilder();
        // Bank $0c, offsets $0680 through $2efe. The end offset is inclusive.
        disassemble(out, sym, rom, 0x0c, 0x0680, 0x2efe);
        // CREATE_NEW makes the write fail if battle.script already exists, so an earlier
        // disassembly is never overwritten.
        Files.write(data_path.resolve("battle.script"), Arrays.asList(out.toString()), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    /**
     * Performs C-script disassembly.
     *
     * Since we need to fully analyze the script before we generate output, we
     * collect a list of instructions as we parse the script. Instructions are
     * parsed incrementally into a side AST, which is then dumped in a subsequent pass.
     *
     * @param sym the symbols to use for generating output
     * @param rom the ROM to read scripts from
     * @param bank the bank in the ROM containing the script
     * @param start the (offset within the bank) of the script
     * @param end the end of the script data
     */
    public static void disassemble(StringBuilder out, Symbols sym, Saga2 rom, int bank, int start, int end) {
        // Decoding runs linearly, one instruction per loop pass. Analysis and output happen only
        // once addr has passed end, because labels depend on every jump seen.
        State state = new State();
        int addr = start;
        while (true) {
            // End is inclusive and is checked only before each instruction. A multi-byte
            // instruction starting at or just before end can still read bytes beyond it.
            if (addr > end) {
                /* Resolve jump targets. */
                List<Target> jrlist = new ArrayList<Target>(state.targets.size());
                // Every target must be classified as plus or minus before levels are assigned.
                // Level assignment reads minus, plus and excludedLevels on other targets.
                for (Target jr: state.targets.values()) {
                    jr.resolve();
                    jrlist.add(jr);
                }

                /* Now that targets are resolved, figure out minus levels. */
                for (int i = 0; i < state.instructions.size(); i++) {
                    Instruction instr = state.instructions.get(i);
                    if (instr.target == null || !instr.target.minus) {
                        continue;
                    }

                    /* Search *backwards* until the target is reached. */
                    List<Target> unresolved = new ArrayList<Target>();
                    // Targets are keyed by the address they point at, so looking up instr2.address
                    // finds any jump landing on an instruction between this target and its source,
                    // the source's own line included (its "-" is defined before the jump reads it).
                    // Child expression nodes are walked too.
                    for (int j = i; j >= 0; j--) {
                        Instruction instr2 = state.instructions.get(j);

                        // Stop once the target is reached.
                        if (instr2.address <= instr.target.target) {
                            break;
                        }

                        /* If this target is earlier and also minus, consume its
                         * level. If it's unresolved also consider it as a
                         * potential destination for this level. */
                        Target jr = state.targets.get(instr2.address);
                        if (jr != null && jr.minus) {
                            if (jr.pmlevel > 0) {
                                instr.target.excludedLevels.add(jr.pmlevel);
                            } else if (jr.pmlevel == 0) {
                                unresolved.add(jr);
                            }
                        }
                    }

                    /* Assign this target a minus level that hasn't been
                     * excluded. */
                    int level;
                    // Picks the smallest level not used by a nested minus label. For example, if
                    // one inner "-" already took level 1, this target gets level 2 ("--").
                    for (level = 1; instr.target.excludedLevels.contains(level); level++)
                        ;
                    // Only "-" and "--" exist. A target whose level would be 3 or more keeps
                    // pmlevel 0 and later receives a numbered _L label instead.
                    if (level <= 2) {
                        instr.target.pmlevel = level;
                        for (Target jr: unresolved) {
                            // Inner targets still at level 0 must avoid this level. Otherwise they
                            // could take the same "-" and a backward jump would bind to the wrong
                            // label.
                            jr.excludedLevels.add(level);
                        }
                    }
                }

                /* Likewise figure out plus levels, searching *forwards*. */
                for (int i = 0; i < state.instructions.size(); i++) {
                    Instruction instr = state.instructions.get(i);
                    if (instr.target == null || !instr.target.plus) {
                        continue;
                    }

                    List<Target> unresolved = new ArrayList<Target>();
                    for (int j = i+1; j < state.instructions.size(); j++) {
                        Instruction instr2 = state.instructions.get(j);

                        // Stop once the target is reached.
                        if (instr2.address >= instr.target.target) {
                            break;
                        }

                        /* If this target is later and also plus, consume its
                         * level. If it's unresolved also consider it as a
                         * potential destination for this level. */
                        Target jr = state.targets.get(instr2.address);
                        if (jr != null && jr.plus) {
                            if (jr.pmlevel > 0) {
                                instr.target.excludedLevels.add(jr.pmlevel);
                            } else if (jr.pmlevel == 0) {
                                unresolved.add(jr);
                            }
                        }
                    }

                    /* Assign this target a plus level that hasn't been
                     * excluded. */
                    int level;
                    // Same selection as for minus, capped at two levels for "+" and "++".
                    for (level = 1; instr.target.excludedLevels.contains(level); level++)
                        ;
                    if (level <= 2) {
                        instr.target.pmlevel = level;
                        for (Target jr: unresolved) {
                            jr.excludedLevels.add(level);
                        }
                    }
                }

                /* Gather labels for all targets that point at an instruction. */
                Map<Integer, String> labels = new TreeMap<Integer, String>();
                int labelindex = 0;
                final String[] minus = new String[] {"-", "--"};
                final String[] plus = new String[] {"+", "++"};
                // Targets iterate in address order, so the numbered _L labels ascend with address.
                // Targets that land between instruction starts get no label and print as raw
                // addresses.
                for (Target jr: state.targets.values()) {
                    if (!state.instructionMap.containsKey(jr.target)) {
                        continue;
                    }
                    if (jr.minus && jr.pmlevel > 0) {
                        labels.put(jr.target, minus[jr.pmlevel-1]);
                    } else if (jr.plus && jr.pmlevel > 0) {
                        labels.put(jr.target, plus[jr.pmlevel-1]);
                    } else {
                        labels.put(jr.target, String.format("_L%03d", labelindex++));
                    }
                }

                /* Start writing. */
                out.append(String.format(
                        "{{\n" +
                        ".include \"common.i\"\n\n" +
                        ".bank $%02x slot 1\n" +
                        ".orga $%04x\n" +
                        ".section \"cscript_data\" size $%04x overwrite\n" +
                        "}}\n\n",
                        bank, start + 0x4000, end-start+1));

                Instruction previous = null;
                for (Instruction instr: state.instructions) {
                    /* Add white space as appropriate to make the output prettier. */
                    if (previous != null && instr.parent != previous) {
                        out.append("\n");
                    }

                    /* Handle labels. */
                    if (instr.parent == null) {
                        // A symbol defined for this address takes priority over a generated label.
                        String label = sym.getSymbol(bank, instr.address);
                        if (label == null) {
                            label = labels.get(instr.address);
                        }
                        if (label != null) {
                            /* Awkward kludge to pretty-print +/- labels. */
                            switch (label) {
                            // Plus/minus labels share the line with the instruction and are padded
                            // to four columns, matching the plain indent. Named labels go on their
                            // own line.
                            case "-":  out.append("-   ");  break;
                            case "--": out.append("--  ");  break;
                            case "+":  out.append("+   ");  break;
                            case "++": out.append("++  ");  break;
                            default:
                                out.append(label);
                                out.append(":\n    ");
                                break;
                            }

                        } else {
                            out.append("    ");
                        }

                        // The statement following an "if" is indented two extra spaces to show it
                        // as the conditional body.
                        if (previous != null && previous.op.equals("if")) {
                            out.append("  ");
                        }

                    } else {
                        // Expression children follow their parent on the same line, separated by
                        // one space.
                        out.append(" ");
                    }

                    /* Output opcode. */
                    out.append(instr.op);

                    if (instr.arg != null) {
                        out.append(" ");

                        /* Special handling for instructions whose arguments
                         * reference memory addresses. Try to find a symbol
                         * reference. Failing that, try to find a normal label.
                         * If that still fails, fall back to the raw address.
                         */
                        String arg = instr.arg;
                        // argaddress is -1 unless the argument names an address; arg then holds a
                        // %s format that receives the label or address text.
                        if (instr.argaddress >= 0) {
                            String label = null;
                            // Addresses up to $7fff lie in the ROM window and resolve through bank
                            // symbols and labels. Anything higher is treated as RAM.
                            if (instr.argaddress <= 0x7fff) {
                                /* Argument address refers to ROM. */
                                label = sym.getSymbol(bank, instr.argaddress);
                                if (label == null) {
                                    label = labels.get(instr.argaddress);
                                }
                            } else {
                                /* Argument address refers to RAM. */
                                label = sym.getReference(bank, 0x4000 + instr.argaddressaddress, instr.argaddress);
                                if (label == null) {
                                    /* Try to find an exact match in variables table. */
                                    Symbols.Variable var = sym.getVariable(instr.argaddress);
                                    int offset = 0;
                                    if (var == null) {
                                        /* Try to find a 2-byte value starting one byte earlier. */
                                        offset = 1;
                                        // Covers access to the high byte of a 2-byte variable,
                                        // printed as "name+1". Variables of any other size are not
                                        // matched this way.
                                        var = sym.getVariable(instr.argaddress-1);
                                        if (var != null && var.size != 2) {
                                            var = null;
                                        }
                                    }
                                    if (var != null) {
                                        label = var.symbol;
                                        if (offset > 0) {
                                            label += "+" + offset;
                                        }
                                    }
                                } else if (label.contains("+")) {
                                    /* Must enclose expression in {} to ensure
                                     * width is calcuated properly. */
                                    label = "{" + label + "}";
                                }
                            }

                            if (label == null) {
                                label = address(instr.argaddress);
                            }
                            arg = String.format(arg, label);
                        }
                        out.append(arg);
                    }

                    // Children do not become previous, so the blank-line and if-indent rules look
                    // only at top-level instructions.
                    if (instr.parent == null) {
                        previous = instr;
                    }
                }

                out.append(
                        "\n\n" +
                        "{{\n" +
                        ".ends\n" +
                        "}}\n");
                return;
            }

            // Instruction's constructor reads state.address, so it must be set before
            // instruction() is called.
            state.address = addr;
            CScriptOp op;
            int opt = 0;
            // Symbol lookups use $4000-based addresses, while rom reads use bank offsets.
            boolean isJumpTable = sym.isJumpTable(bank, 0x4000 + addr);
            int value;
            if (isJumpTable || sym.isDB(bank, 0x4000 + addr)) {
                /* Jump tables and data bytes are not decoded as opcodes. */
                value = rom.readUnsignedByte(bank, addr++);
                op = CScriptOp.OTHER;
            } else {
                value = rom.readUnsignedByte(bank, addr++);
                // Low 5 bits select the opcode, and the upper 3 bits (0..7) select the operand
                // form.
                op = CScriptOp.get(value & 0x1f);
                opt = value >> 5;
            }
            Instruction instr = instruction(state, op);
            int argaddr = addr;

            switch (op) {
            case GOTO:
                // These opcodes allow only form 0. Any other value aborts the whole disassembly.
                if (opt != 0) {
                    throw new IllegalStateException();
                }
                int x = rom.readUnsignedWord(bank, addr);
                addr += 2;
                instr.addargtarget(state, "%s", x, argaddr);
                break;

            case IF:
                addr = atom(sym, rom, instr, opt, bank, addr, end);
                addr = expression(state, sym, rom, instr, bank, addr, end);
                break;

            case EXIT:
                if (opt != 0) {
                    throw new IllegalStateException();
                }
                break;

            case ASMCALL:
                if (opt != 0) {
                    throw new IllegalStateException();
                }
                x = rom.readUnsignedWord(bank, addr);
                addr += 2;
                instr.addargaddress("%s", x, argaddr);
                break;

            case CALL:
                if (opt != 0) {
                    throw new IllegalStateException();
                }
                x = rom.readUnsignedWord(bank, addr);
                addr += 2;
                instr.addargaddress("%s", x, argaddr);
                break;

            case CALLINDIRECT:
                if (opt != 0) {
                    throw new IllegalStateException();
                }
                instr.op = CScriptOp.CALL.name().toLowerCase();
                x = rom.readUnsignedByte(bank, addr++);
                // Indirect calls print as plain "call" with a word-width register operand.
                instr.addarg(register(x, 1));
                break;

            case RETURN:
                if (opt != 0) {
                    throw new IllegalStateException();
                }
                break;

            case SET:
                x = rom.readUnsignedByte(bank, addr++);
                // Forms 0..2 use a register of width b/w/l. Forms 3..4 use memory through a
                // register, with width b/w. Forms 5..7 use a little-endian absolute address, with
                // width b/w/l.
                if (opt < 3) {
                    instr.addarg(register(x, opt));
                } else if (opt < 5) {
                    instr.addarg("(" + register(x, -1) + ")." + length(opt-3));
                } else {
                    int y = rom.readUnsignedByte(bank, addr++);
                    x |= (y << 8);
                    instr.addargaddress("(%s)." + length(opt-5), x, argaddr);
                }
                addr = expression(state, sym, rom, instr, bank, addr, end);
                break;

            case INC:
            case DEC:
                if (opt > 2) {
                    throw new IllegalStateException();
                }
                x = rom.readUnsignedByte(bank, addr++);
                instr.addarg(register(x, opt));
                break;

            default:
                /* Jump table entries become addresses; anything else is
                 * emitted as a raw byte. */
                if (isJumpTable) {
                    // Jump table entries are little-endian words. For example, bytes $34 $56
                    // become $5634.
                    x = rom.readUnsignedByte(bank, addr++) << 8 | value;
                    instr.op = ".addr";
                    instr.addargaddress("%s", x, instr.address);
                } else {
                    instr.addarg(String.format("$%02x", value));
                }
                break;
            }
        }
    }

    /**
     * Parses a sub-expression.
     */
    public static int expression(State state, Symbols sym, Saga2 rom,
                                 Instruction parent, int bank, int start, int end) {
        int addr = start;
        // Terms are read until an END byte. The returned address is the byte after END. Running
        // past end without an END throws.
        while (true) {
            if (addr > end) {
                throw new IllegalStateException();
            }
            state.address = addr;

            /* Parse an operation, along with the length of the first operand.
             * An unrecognized value is treated as raw data as a fall-back. */
            int value = rom.readUnsignedByte(bank, addr++);
            CScriptExpr op = CScriptExpr.get(value & 0x1f);
            // Same split as opcodes: low 5 bits give the operator, and the upper 3 bits give the
            // operand form of the first term.
            int opt = value >> 5;

            switch (op) {
            case REQ:
                if (opt != 0) {
                    throw new IllegalStateException();
                }
                Instruction instr = expr_instruction(state, parent, CScriptExpr.EQ);
                int r = rom.readUnsignedByte(bank, addr++);
                // REQ is printed as an "=" term whose operand is "rand" of a byte register.
                instr.addarg("rand " + register(r, 0));
                break;

            case PEQ:
                instr = expr_instruction(state, parent, CScriptExpr.EQ);
                int argaddr = addr;
                int x = rom.readUnsignedWord(bank, addr);
                addr += 2;
                // Forms 0..2 print a direct memory operand of width b/w/l. Forms 3..5 print a
                // doubly indirect operand. Forms 6..7 are rejected.
                if (opt < 3) {
                    instr.addargaddress("(%s)." + length(opt), x, argaddr);
                } else if (opt < 6) {
                    instr.addargaddress("((%s))." + length(opt-3), x, argaddr);
                } else {
                    throw new IllegalStateException();
                }
                break;

            case END:
                if (opt != 0) {
                    throw new IllegalStateException();
                }
                return addr;

            default:
                /* Try to recover gracefully by eating up this single byte,
                 * then continuing with the next one. */
                instr = s_instruction(state, parent, ".db");
                instr.addarg(String.format("$%02x", value));
                break;

            case SET:
            case MUL:
            case DIV:
            case ADD:
            case SUB:
            case AND:
            case OR:
            case NAND:
            case XOR:
            case CPL:
            case SHR:
            case SHL:
            case EQ:
            case LT:
            case GT:
            case LE:
            case GE:
            case SUBSAT:
                instr = expr_instruction(state, parent, op);
                addr = atom(sym, rom, instr, opt, bank, addr, end);
                break;
            }
        }
    }

    /**
     * Parses a single atomic term in an expression.
     */
    public static int atom(Symbols sym, Saga2 rom, Instruction instr, int opt, int bank, int start, int end) {
        int addr = start;
        // Operand forms: 0..2 register b/w/l; 3..4 memory through a register (shown as .w) of
        // width b/w; 5 rand of a byte; 6 byte constant; 7 word constant.
        if (opt < 3) {
            instr.addarg(register(rom.readUnsignedByte(bank, addr++), opt));
        } else if (opt < 5) {
            instr.addarg("(" + register(rom.readUnsignedByte(bank, addr++), 1) + ")." + length(opt-3));
        } else if (opt == 5) {
            instr.addarg(String.format("rand $%02x", rom.readUnsignedByte(bank, addr++)));
        } else if (opt == 6) {
            instr.addarg(read_byte_constant(sym, rom, bank, addr++));
        } else {
            instr.addarg(read_word_constant(sym, rom, bank, addr));
            addr += 2;
        }
        return addr;
    }

    /**
     * A negative length omits the width suffix, giving a bare register name like "r1f".
     */
    public static String register(int r, int length) {
        if (length >= 0) {
            return String.format("r%02x.%s", r, length(length));
        } else {
            return String.format("r%02x", r);
        }
    }

    public static String address(int addr) {
        return String.format("$%04x", addr);
    }

    /**
     * Yields a symbol reference if one is defined for this operand byte. Otherwise it yields
     * "$NN.b".
     */
    public static String read_byte_constant(Symbols sym, Saga2 rom, int bank, int addr) {
        int constant = rom.readUnsignedByte(bank, addr);
        String value = sym.getReference(bank, 0x4000 + addr, constant);
        if (value == null) {
            value = String.format("$%02x.%s", constant, length(0));
        } else if (value.contains("-") || value.contains("+")) {
            /* Must enclose expression in {} to ensure width is
             * calcuated properly. */
            value = "{" + value + "}.b";
        }
        return value;
    }

    public static String read_word_constant(Symbols sym, Saga2 rom, int bank, int addr) {
        int constant = rom.readUnsignedWord(bank, addr);
        String value = sym.getReference(bank, 0x4000 + addr, constant);
        if (value == null) {
            value = String.format("$%04x.%s", constant, length(1));
        } else if (value.contains("-") || value.contains("+")) {
            /* Must enclose expression in {} to ensure width is
             * calcuated properly. */
            value = "{" + value + "}.w";
        }
        return value;
    }

    /**
     * Maps 0/1/2 to b/w/l. Any other value throws, which callers rely on to reject unknown forms.
     */
    public static String length(int length) {
        switch (length) {
        case 0: return "b";
        case 1: return "w";
        case 2: return "l";
        default: throw new IllegalStateException();
        }
    }

    /**
     * Allocates a new command term.
     */
    private static Instruction instruction(State state, CScriptOp op) {
        return s_instruction(state, null, op != CScriptOp.OTHER ? op.name().toLowerCase() : ".db");
    }

    /**
     * Allocates a new expression term.
     */
    private static Instruction expr_instruction(State state, Instruction parent, CScriptExpr op) {
        return s_instruction(state, parent, op != null ? op.lexeme : ".db");
    }

    /**
     * Allocates a new instruction.
     */
    private static Instruction s_instruction(State state, Instruction parent, String op) {
        // Every node goes into the ordered list and into the address map. A later node at the same
        // address replaces the earlier one in the map only.
        Instruction instr = new Instruction(state, parent, op);
        state.instructions.add(instr);
        state.instructionMap.put(instr.address, instr);
        return instr;
    }

    /**
     * Abstract representation of instructions during disassembly.
     *
     * The intermediate AST is maintained as a linear list of nodes. Each node
     * may optionally refer to an optional parent node; nodes that with no
     * parent represent opcodes, while nodes with a parent represent the
     * arguments of their parent node.
     */
    private static class Instruction {
        public int address;

        public Instruction parent;
        public String op;
        public String arg;
        public int argaddress;
        public int argaddressaddress;
        public Target target;

        public Instruction(State state, Instruction parent, String op) {
            // Stored in the $4000-based window so it compares directly with jump target words.
            this.address = 0x4000 + state.address;
            this.parent = parent;
            this.op = op;
            this.argaddress = -1;
        }

        public void addarg(String arg) {
            this.arg = arg;
        }

        /**
         * Adds an argument referring to a ROM/RAM address.
         */
        public void addargaddress(String arg, int address, int addressaddress) {
            this.arg = arg;
            this.argaddress = address;
            this.argaddressaddress = addressaddress;
        }

        public void addargtarget(State s, String arg, int address, int addressaddress) {
            addargaddress(arg, address, addressaddress);
            // All jumps to one address share a single Target, so its label is computed once for
            // every source.
            Target target = s.targets.get(address);
            if (target == null) {
                target = new Target(address);
                s.targets.put(address, target);
            }
            target.source.add(this);
            this.target = target;
        }
    }

    /**
     * Disassembler state.
     */
    private static class State {
        public int address;
        public List<Instruction> instructions = new ArrayList<Instruction>();
        public TreeMap<Integer, Instruction> instructionMap = new TreeMap<Integer, Instruction>();
        public TreeMap<Integer, Target> targets = new TreeMap<Integer, Target>();

        public State() {
        }
    }

    private static class Target {
        public int target;
        public List<Instruction> source;
        public boolean minus, plus;
        public int pmlevel;
        public TreeSet<Integer> excludedLevels;

        public Target(int target) {
            this.target = target;
            this.source = new ArrayList<Instruction>();
            this.minus = false;
            this.plus = false;
            this.pmlevel = 0;
        }

        /**
         * 'Resolves' a target, giving it a minus/plus classification depending
         * on whether it points forwards or backwards.
         */
        public void resolve() {
            // Sources before the target make it a plus (forward) label, and sources after it make
            // it a minus (backward) label. A source at the target itself, or mixed directions,
            // leaves both flags false. Such a target gets a numbered label, and excludedLevels
            // stays null.
            boolean all_earlier = true, all_later = true;
            for (Instruction src: source) {
                if (src.address <= target) all_later = false;
                if (src.address >= target) all_earlier = false;
                if (!all_later && !all_earlier) {
                    break;
                }
            }
            if (all_earlier) {
                plus = true;
            } else if (all_later) {
                minus = true;
            }
            if (plus || minus) {
                excludedLevels = new TreeSet<Integer>();
            }
        }
    }
}
