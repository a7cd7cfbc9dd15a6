package quavonex.model.scripting;

public class ScriptAssemblerException extends Exception {
	/**
	 * index must lie inside source, because the character at index is quoted in the message.
	 */
	public static ScriptAssemblerException unexpected(String source,int index) {
		return new ScriptAssemblerException(source,index,"unexpected character \""+
				source.charAt(index)+"\"");
	}
	public static ScriptAssemblerException unmatched(String source,int index) {
		return new ScriptAssemblerException(source,index,"unmatched character \""+
				source.charAt(index)+"\"");
	}
	public ScriptAssemblerException(String source,int index,String message) {
		this(locatedMessage(source,index,message));
	}
	public ScriptAssemblerException(String message) {
		super(message);
	}
	/**
	 * Lines are counted from 1. An index past the end is clamped to the length of source.
	 */
	private static String locatedMessage(String source,int index,String message) {
		int line=1;
		int column=1;
		for(int pos=0;pos<index&&pos<source.length();++pos) {
			char c=source.charAt(pos);
			if(c=='\n') {
				++line;
				column=0;
			} else
				++column;
		}
		// Column 0 remains only when the last character before index is a newline, and it is shown
		// as column 1.
		if(column==0)
			column=1;
		return "at line "+line+", column "+column+": "+message;
	}
}
