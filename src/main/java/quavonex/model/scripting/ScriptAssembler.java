/*
 * Compiles script source text into bytes. assemble walks the text, skipping whitespace and ';'
 * comments, and hands each '#name' to the first function in ScriptLibrary.functions that accepts
 * the name; quoted sections are encoded as text glyphs. Functions call back into chomp,
 * get_identifier and get_arg_list to parse their own arguments. Text encoding maps characters to
 * glyph bytes through ALPHA_MAP, packs known character pairs into digraph bytes from the
 * DigraphTable, and handles parenthesized escapes. Errors are thrown as ScriptAssemblerException
 * with the position of the problem.
 */
package quavonex.model.scripting;

import java.io.ByteArrayOutputStream;
import java.util.List;

import quavonex.model.DigraphTable;

public class ScriptAssembler {
	private static boolean isHexDigit(char c) {
		if((c>='0'&&c<='9')||(c>='a'&&c<='f')||(c>='A'&&c<='F'))
			return true;
		return false;
	}
	/**
	 * Two-character tokens other than ".." are looked up as digraphs. An "x" plus two hex digits
	 * is written as that raw byte, so "(x41)" gives 0x41. Anything else must equal an entry of
	 * GLYPH_ESCAPES and is written as 0x9e plus its index.
	 */
	private static void decodeEscape(ByteArrayOutputStream bin,String source,int start,String strtoken,DigraphTable digraphs)
			throws ScriptAssemblerException {
		boolean finished=true;
		if(strtoken.length()!=2||strtoken.equals("..")) {
			if(strtoken.length()==3&&strtoken.charAt(0)=='x'&&
					isHexDigit(strtoken.charAt(1))&&isHexDigit(strtoken.charAt(2))) {
				bin.write(Integer.parseInt(strtoken.substring(1),16));
			} else {
				finished=false;
				for(int glyph=0;glyph<ScriptDisassembler.GLYPH_ESCAPES.length;++glyph) {
					if(strtoken.equals(ScriptDisassembler.GLYPH_ESCAPES[glyph])) {
						bin.write(0x9e+glyph);
						finished=true;
						break;
					}
				}
				if(!finished)
					throw new ScriptAssemblerException(source,start,"unknown token name: \""+strtoken+"\"");
			}
		} else {
			int glyph1=charToGlyph(strtoken.charAt(0));
			int glyph2=charToGlyph(strtoken.charAt(1));
			finished=false;
			for(int digraph=0x4e;digraph<0x9e;++digraph)
				if(glyph1==digraphs.getGlyph1(digraph)&&glyph2==digraphs.getGlyph2(digraph)) {
					bin.write(digraph);
					finished=true;
					break;
				}
			if(!finished)
				throw new ScriptAssemblerException(source,start,"invalid digraph: \""+strtoken+"\"");
		}
	}
	/**
	 * Unlike assembleText, this encodes every character as its own glyph, with no digraph packing
	 * and no newline or space-run codes, and it runs to the end of source rather than to a closing
	 * quote.
	 */
	public static void assembleString(ByteArrayOutputStream bin,String source,DigraphTable digraphs)
			throws ScriptAssemblerException {
		int index=0;
		while(index<source.length()) {
			char c=source.charAt(index++);
			if(c=='(') {
				// The position of the '(' itself, as in assembleText.
				int start=index-1;
				StringBuilder token=new StringBuilder();
				boolean finished=false;
				while(index<source.length()) {
					c=source.charAt(index++);
					if(c==')') {
						finished=true;
						break;
					} else
						token.append(c);
				}
				if(!finished) {
					throw ScriptAssemblerException.unmatched(source,start);
				}
				decodeEscape(bin,source,start,token.toString(),digraphs);
			} else if (c=='\0')
				throw new ScriptAssemblerException(source,index,"text has an embedded nul");
			else {
				int g=charToGlyph(c);
				if(g<0)
					throw new ScriptAssemblerException(source,index,"unknown glyph: "+c+
							" ("+(int)c+")");
				else
					bin.write(g);
			}
		}
	}
	public static void assemble(ByteArrayOutputStream bin,String source,DigraphTable digraphs)
			throws ScriptAssemblerException {
		StringBuilder b=new StringBuilder();
		int index=0;
		while(true) {
			index=chomp(source,index);
			if(index>=source.length())
				break;
			char c=source.charAt(index);
			if(c=='#') {
				int start=index;
				++index;
				b.setLength(0);
				index=get_identifier(source,index,b);
				String id=b.toString();
				ScriptFunction f=null;
				// Null entries are skipped and the first match wins, so list order decides between
				// functions that accept the same name.
				for(ScriptFunction func : ScriptLibrary.functions) {
					if(func==null)
						continue;
					if(func.matchText(id)) {
						f=func;
						break;
					}
				}
				if(f!=null)
					index=f.assemble(bin,id,source,index);
				else
					throw new ScriptAssemblerException(source,start,"unknown function name: \""+id+"\"");
			} else if(c=='"')
				index=assembleText(bin,source,index+1,digraphs);
			else if(c=='[')
				index+=3;
			else
				throw ScriptAssemblerException.unexpected(source,index);
		}
	}
	/**
	 * A ';' starts a comment that runs through the next newline; the loop repeats so that any mix
	 * of whitespace and comments is skipped.
	 */
	static int chomp(String source,int index) {
		while(true) {
			if(index<source.length()&&Character.isWhitespace(source.charAt(index)))
				++index;
			else if(index<source.length()&&source.charAt(index)==';') {//comment
				do {
					++index;
				} while(index<source.length()&&source.charAt(index)!='\n');
				if(index<source.length())
					++index;
			} else
				break;
		}
		return index;
	}
	private static boolean isIdentifierChar(char c) {
		if((c>='a'&&c<='z')||(c>='A'&&c<='Z')||c=='-'||c=='/'||(c>='0'&&c<='9'))
			return true;
		return false;
	}
	static int get_identifier(String source,int index,StringBuilder b) {
		while(index<source.length()&&isIdentifierChar(source.charAt(index))) {
			b.append(source.charAt(index));
			++index;
		}
		return index;
	}
	private static boolean is_token_char(char c) {
		if((c>='0'&&c<='9')||(c>='a'&&c<='z')||(c>='A'&&c<='Z')||c=='$')
			return true;
		return false;
	}
	private static int get_token(String source,int index,StringBuilder b) {
		while(index<source.length()&&is_token_char(source.charAt(index))) {
			b.append(source.charAt(index));
			++index;
		}
		return index;
	}
	/**
	 * The list is optional: when no '(' follows the whitespace, args is left unchanged and the
	 * index after that whitespace is returned. Each argument must be a non-empty run of letters,
	 * digits or '$', so "()" and a trailing comma are errors.
	 */
	static int get_arg_list(String source,int index,List<String> args) throws ScriptAssemblerException {
		StringBuilder b=new StringBuilder();
		index=chomp(source,index);
		if(index<source.length()&&source.charAt(index)=='(') {
			int start=index;
			++index;
			while(true) {
				index=chomp(source,index);
				b.setLength(0);
				index=get_token(source,index,b);
				if(b.length()==0) {
					throw ScriptAssemblerException.unexpected(source,index);
				}
				args.add(b.toString());
				index=chomp(source,index);
				if(index<source.length()&&source.charAt(index)==')') {
					++index;
					break;
				} else if(index<source.length()&&source.charAt(index)==',')
					++index;
				else {
					if(index>=source.length())
						throw ScriptAssemblerException.unmatched(source,start);
					else
						throw ScriptAssemblerException.unexpected(source,index);
				}
			}
		}
		return index;
	}
	/**
	 * The glyph byte is 0xb0 plus the character's position in ALPHA_MAP, or -1 when the character
	 * is absent.
	 */
	private static int charToGlyph(char c) {
		for(int i=0;i<ScriptDisassembler.ALPHA_MAP.length;++i)
			if(c==ScriptDisassembler.ALPHA_MAP[i])
				return 0xb0+i;
		return -1;
	}
	/**
	 * Starts just past the opening quote and returns the index after the closing one; reaching the
	 * end of source first reports the opening quote as unmatched.
	 */
	private static int assembleText(ByteArrayOutputStream bin,String source,int index,DigraphTable digraphs)
			throws ScriptAssemblerException {
		int quoteStart=index-1;
		while(index<source.length()) {
			char c=source.charAt(index);
			if(c=='"') {
				return index+1;
			} else if (c=='(') {
				int start=index;
				StringBuilder token=new StringBuilder();
				++index;
				boolean finished=false;
				while(index<source.length()) {
					c=source.charAt(index++);
					if(c==')') {
						finished=true;
						break;
					} else
						token.append(c);
				}
				if(!finished)
					throw ScriptAssemblerException.unmatched(source,start);
				decodeEscape(bin,source,start,token.toString(),digraphs);
			} else if (c=='\0')
				throw new ScriptAssemblerException(source,index,"text has an embedded nul");
			else {
				int len=1;
				int g=charToGlyph(c);
				char peekc='\0';
				int peek=-1;
				if(index+1<source.length()) {
					peekc=source.charAt(index+1);
					peek=charToGlyph(peekc);
				}
				char peekc2='\0';
				if(index+2<source.length())
					peekc2=source.charAt(index+2);
				int b=-1;
				// A blank line, which is two newlines, becomes the single byte 6, so three
				// newlines give 6 then 5.
				if(c=='\n'&&peekc=='\n') {
					bin.write(6);
					index+=2;
				} else if(c=='\n') {
					bin.write(5);
					++index;
				} else if(c==' '&&peekc==' '&&peekc2==' ') {
					bin.write(0x36);
					int spaces=3;
					index+=3;
					while(index<source.length()&&source.charAt(index)==' '&&
							spaces<255) {
						++spaces;
						++index;
					}
					bin.write(spaces);
				} else {
					// Pairing is greedy from the left: a character joins the next one whenever the
					// table holds that pair, and is otherwise written alone.
					if(peek!=-1) {
						for(int digraph=0x4e;digraph<0x9e;++digraph)
							if(g==digraphs.getGlyph1(digraph)&&peek==digraphs.getGlyph2(digraph)) {
								b=digraph;
								len=2;
								break;
							}
					}
					if(b==-1)
						b=g;
					if(b<0)
						throw new ScriptAssemblerException(source,index,"unknown glyph: "+c+
								" ("+(int)c+")");
					else
						bin.write(b);
					index+=len;
				}
			}
		}
		throw ScriptAssemblerException.unmatched(source,quoteStart);
	}
	private ScriptAssembler() {}
}
