/*
 * Converts a chained run of movement commands between bytes and text. Each command is one byte
 * from 0xf0 to 0xf6, which picks an entry of names, followed by arguments laid out by the matching
 * entry of formats. The chain goes on while the next byte is another valid command, and a 0xff
 * byte ends it. Both disassemble_stream and assemble_stream recurse once per chained command, and
 * match_stream decides both whether a stream starts and whether it continues; in text each further
 * command follows a '+' on a new line.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import quavonex.model.DataSource;
import quavonex.model.Saga2;

class NPCCommandFunction extends ScriptFunction {
	@Override public int disassemble(StringBuilder b,DataSource data,int index) {
		// The stream starts one byte past index; the result is one less than the stream's byte
		// count, with the 0xff terminator included in that count.
		int total=disassemble_stream(b,data,index+1);
		return total-1;
	}
	/**
	 * Writes nothing to out; it only walks the stream to report the same length that disassemble
	 * gives.
	 */
	@Override public int execute(ByteArrayOutputStream out,DataSource data,int index,Saga2 rom,boolean chomp,int depth) {
		return disassemble(new StringBuilder(),data,index);
	}
	private String[] names={
		"player-step","player-move","player-slide","player-move-no-camera","player-slide-no-camera",
		"npc-slide","npc-move",
	};
	/**
	 * Kept in step with names, so formats[i] lays out the arguments of opcode 0xf0+i.
	 */
	private List<ArgFormat>[] formats=new List[] {
		Arrays.asList(ArgFormat.FACING,ArgFormat.DISCARD_NYBBLE),
		Arrays.asList(new ArgFormat[] { ArgFormat.reverse(ArgFormat.FACING,ArgFormat.NYBBLE) }),
		Arrays.asList(new ArgFormat[] { ArgFormat.reverse(ArgFormat.FACING,ArgFormat.NYBBLE) }),
		Arrays.asList(new ArgFormat[] { ArgFormat.reverse(ArgFormat.FACING,ArgFormat.NYBBLE) }),
		Arrays.asList(new ArgFormat[] { ArgFormat.reverse(ArgFormat.FACING,ArgFormat.NYBBLE) }),
		Arrays.asList(new ArgFormat[] { ArgFormat.reverse(ArgFormat.FACING,ArgFormat.NYBBLE),ArgFormat.BYTE }),
		Arrays.asList(new ArgFormat[] { ArgFormat.reverse(ArgFormat.FACING,ArgFormat.NYBBLE),ArgFormat.BYTE }),
	};
	private int disassemble_stream(StringBuilder b,DataSource data,int index) {
		int commandtype=data.readByte(index);
		int length=1;
		// For example, byte 0xf2 gives index 2, player-slide; bytes outside 0xf0..0xf6 are
		// rejected with an exception.
		int commandindex=commandtype-0xf0;
		if(commandindex<0||commandindex>=names.length)
			throw new IllegalStateException("c"+commandtype);
		b.append(names[commandindex]);
		length+=ArgFormat.disassemble(formats[commandindex],b,data,index+1);
		if(match_stream(data,index+length)) {
			b.append("\n  +");
			length+=disassemble_stream(b,data,index+length);
		} else {
			// No further command follows, so the run must end in 0xff, which is counted in the
			// length; any other byte is an error.
			if(data.readByte(index+length)!=0xff) {
				System.err.println(b.toString());
				throw new IllegalStateException("by"+data.readByte(index+length));
			}
			length+=1;
		}
		return length;
	}
	@Override public boolean matchBinary(DataSource data,int index) {
		return match_stream(data,index+1);
	}
	@Override public int assemble(ByteArrayOutputStream out,String id,String source,int index) throws ScriptAssemblerException {
		return assemble_stream(out,id,source,index);
	}
	private int assemble_stream(ByteArrayOutputStream out,String id,String source,int index)
			throws ScriptAssemblerException {
		int commandindex;
		for(commandindex=0;commandindex<names.length;++commandindex)
			if(names[commandindex].equals(id))
				break;
		if(commandindex>=names.length)
			throw new ScriptAssemblerException(source,index,"unknown command name \""+id+"\"");
		// Example: "player-move ... + npc-slide ..." writes 0xf1 and its arguments, then 0xf5 and
		// its arguments, then a single 0xff from the innermost call.
		out.write(0xf0+commandindex);
		List<ArgFormat> format=formats[commandindex];
		index=ArgFormat.assemble(format,out,source,index);
		index=ScriptAssembler.chomp(source,index);
		if(index<source.length()&&source.charAt(index)=='+') {
			++index;
			index=ScriptAssembler.chomp(source,index);
			StringBuilder b=new StringBuilder();
			index=ScriptAssembler.get_identifier(source,index,b);
			String next=b.toString();
			if(!matchText(next))
				throw new ScriptAssemblerException(source,index,"unknown command name \""+next+"\"");
			index=assemble_stream(out,next,source,index);
		} else
			out.write(0xff);
		return index;
	}
	@Override public boolean matchText(String id) {
		for(String name : names)
			if(id.equals(name))
				return true;
		return false;
	}
	/**
	 * Reads two bytes even for the later opcodes; only 0xf0 also needs its next byte to be below
	 * 0x04 to count as a command.
	 */
	private boolean match_stream(DataSource data,int index) {
		int commandtype=data.readByte(index);
		int arg=data.readByte(index+1);
		if(commandtype>=0xf0&&commandtype<=0xf6&&
				(commandtype!=0xf0||arg<0x04))
			return true;
		return false;
	}
}
