/*
 * Handles a family of opcodes in which a single byte in min..max, found offset bytes past index,
 * carries a value equal to that byte minus min. Arguments laid out by formats follow that byte. In
 * text the first argument is the value and any further ones map onto formats in order; execute
 * passes the decoded integers to an optional executor.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import quavonex.model.DataSource;
import quavonex.model.Saga2;

class RangeFunction extends ScriptFunction {
	private int min,max;
	private String name;
	private int offset;
	private List<ArgFormat> formats;
	private Executor executor;
	public RangeFunction(int min,int max,String name,int offset) {
		this.min=min;
		this.max=max;
		this.name=name;
		this.offset=offset;
		this.formats=new LinkedList<ArgFormat>();
	}
	public RangeFunction addFormat(ArgFormat format) {
		formats.add(format);
		return this;
	}
	@Override public boolean matchBinary(DataSource data,int index) {
		int op=data.readByte(index+offset);
		if(op>=min&&op<=max)
			return true;
		return false;
	}
	@Override public int assemble(ByteArrayOutputStream out,String id,String source,int index)
			throws ScriptAssemblerException {
		int start=index;
		List<String> args=new LinkedList<String>();
		index=ScriptAssembler.get_arg_list(source,index,args);
		// The value comes first, so the text needs exactly one argument more than formats has.
		if(args.size()!=1+formats.size())
			throw new ScriptAssemblerException(source,start,"wrong number of arguments");
		int x=ArgFormat.parse(args.get(0),max-min);
		// Writes min plus the value, which stays within min..max.
		out.write((byte)(x+min));
		ArgFormat.assemble(formats,args,1,out);
		return index;
	}
	@Override public boolean matchText(String id) {
		return id.equals(name);
	}
	/**
	 * The returned length counts only the format bytes, 0 when formats is empty, and leaves out
	 * the opcode byte itself. With min 0x20, a byte 0x25 prints as name(5).
	 */
	@Override public int disassemble(StringBuilder b,DataSource data,int index) {
		int length=0;
		b.append(name);
		b.append("(");
		b.append(getValue(data,index));
		if(!formats.isEmpty()) {
			List<String> args=new ArrayList<String>();
			length=ArgFormat.disassemble(formats,args,data,index+offset+1);
			for(String arg : args) {
				b.append(", ");
				b.append(arg);
			}
		}
		b.append(")");
		return length;
	}
	@Override public int execute(ByteArrayOutputStream out,DataSource data,int index,Saga2 rom,boolean chomp,int depth) {
		List<Integer> args=new ArrayList<Integer>();
		args.add(getValue(data,index));
		int n=ArgFormat.disassembleAsInts(formats,args,data,index+offset+1);
		if(executor!=null)
			executor.execute(out,args,rom,chomp,depth);
		return n;
	}
	/**
	 * Shares the executor field with addExecutor, so whichever of the two is called last wins.
	 */
	public RangeFunction addInterpolation(String s) {
		executor=new FormatStringExecutor(s);
		return this;
	}
	public RangeFunction addExecutor(Executor e) {
		this.executor=e;
		return this;
	}
	private int getValue(DataSource data,int index) {
		return data.readByte(index+offset)-min;
	}
}
