/*
 * Base for one script opcode, covering its binary and text forms. disassemble and execute return
 * the operand bytes after the opcode, which the caller adds to its cursor, and jump gives the
 * forward span of a jump target.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;

import quavonex.model.DataSource;
import quavonex.model.Saga2;

abstract class ScriptFunction {

	public abstract int disassemble(StringBuilder sb, DataSource script, int cur);

	public abstract int execute(ByteArrayOutputStream output, DataSource script, int cur, Saga2 rom,
			boolean justSkipped, int callDepth);

	public abstract boolean matchBinary(DataSource script, int cur);

	public abstract boolean matchText(String token);

	public abstract int assemble(ByteArrayOutputStream output, String op, String arg, int cur)
			throws ScriptAssemblerException;

	/**
	 * A positive value makes ScriptDisassembler.disassemble treat that many following bytes as
	 * possible code.
	 */
	public int jump() {
		return 0;
	}

	private ScriptDisassembler.TextCommand commandType;

	/**
	 * Returns this for chaining. An unset type reads as NONE.
	 */
	ScriptFunction addCommandType(ScriptDisassembler.TextCommand command) {
		this.commandType = command;
		return this;
	}

	public ScriptDisassembler.TextCommand getCommandType() {
		return commandType == null ? ScriptDisassembler.TextCommand.NONE : commandType;
	}

}
