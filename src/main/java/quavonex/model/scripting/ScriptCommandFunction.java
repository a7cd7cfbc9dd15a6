/*
 * Encodes a call to another game script as a big-endian script number in the two bytes after
 * index. Executing it passes that script's data to ScriptDisassembler.execute from offset 0 with
 * depth plus one.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import quavonex.model.DataSource;
import quavonex.model.GameScriptIndex;
import quavonex.model.Saga2;
import quavonex.model.Script;

class ScriptCommandFunction extends ScriptFunction {
	@Override public int disassemble(StringBuilder b,DataSource data,int index) {
		b.append("script(");
		int script=getScript(data,index);
		b.append(script);
		b.append(')');
		return 1;
	}
	@Override public int execute(ByteArrayOutputStream out,DataSource data,int index,Saga2 rom,boolean chomp,int depth) {
		int script=getScript(data,index);
		int bankindex=0;
		// Numbers from 256 up select bank 1, so 300 means script 44 there; a number past the
		// bank's count is skipped and nothing is written to out.
		if(script>=256) {
			script-=256;
			bankindex=1;
		}
		GameScriptIndex gsi=GameScriptIndex.get(rom);
		if(script<gsi.getCount(bankindex)) {
			Script s=gsi.getScript(bankindex,script);
			ScriptDisassembler.execute(out,s.asDataSource(),0,rom,depth+1);
		}
		return 1;
	}
	@Override public boolean matchBinary(DataSource data,int index) {
		// Accepts only a high byte of 0 to 2, so script numbers 0 through 0x2ff.
		int commandtype=data.readByte(index+1);
		if(commandtype>=0x0&&commandtype<=0x2)
			return true;
		return false;
	}
	@Override public int assemble(ByteArrayOutputStream out,String id,String source,int index)
			throws ScriptAssemblerException {
		int start=index;
		List<String> args=new LinkedList<String>();
		index=ScriptAssembler.get_arg_list(source,index,args);
		if(args.size()!=1)
			throw new ScriptAssemblerException(source,start,"wrong number of arguments");
		int x=ArgFormat.parse(args.get(0));
		// Written high byte first, so 300 gives 0x01, 0x2C, which getScript reads back as 300.
		out.write((byte)(x>>8));
		out.write((byte)(x&0xff));
		return index;
	}
	@Override public boolean matchText(String id) {
		return id.equals("script");
	}
	private int getScript(DataSource data,int index) {
		return (data.readByte(index+1)<<8)|data.readByte(index+2);
	}
}
