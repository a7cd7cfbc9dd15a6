package quavonex.model.scripting;

public class ScriptAssemblerException extends Exception {
	/**
	 * The character at index is quoted in the message; an index at the end of source names the end
	 * of the text instead.
	 */
	public static ScriptAssemblerException unexpected(String source,int index) {
		return new ScriptAssemblerException(source,index,"unexpected "+describe(source,index));
	}
	public static ScriptAssemblerException unmatched(String source,int index) {
		return new ScriptAssemblerException(source,index,"unmatched "+describe(source,index));
	}
	private static String describe(String source,int index) {
		return index<source.length() ? "character \""+source.charAt(index)+"\"" : "end of text";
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
				column=1;
			} else
				++column;
		}
		return "at line "+line+", column "+column+": "+message;
	}
}
