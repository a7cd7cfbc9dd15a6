/*
 * Turns a C-script source file into output text in one pass: the input is read as lines, rejoined,
 * lexed into tokens, parsed into a single result string, and written to the output path.
 */
package quavonex.model.cscripting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Assembles C-scripts.
 */
public class CScriptAssembler {

    /**
     * Performs C-script assembly.
     */
    public static void assemble(Path in, Path out) throws AssemblerException, IOException {
        List<String> contents = Files.readAllLines(in);
        StringBuilder s = new StringBuilder();
        // readAllLines strips line terminators, so each line gets a '\n' again, and the last line
        // also ends with one.
        for (String line : contents) {
            s.append(line);
            s.append('\n');
        }
        Lexer lexer = new Lexer(s.toString());
        lexer.lex();
        Parser parser = new Parser(lexer.get_tokens());
        String result = parser.parse();
        Files.write(out, Arrays.asList(result));
    }
}
