/*
 * Starts the program in one of two modes chosen from the command line: with a leading "--assemble"
 * flag it runs the script assembler on two paths and exits with status 1 on any error; otherwise
 * it opens the Swing editor, loading the file named by the first argument if one is given.
 */
package quavonex;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import quavonex.editor.Editor;
import quavonex.model.cscripting.AssemblerException;
import quavonex.model.cscripting.CScriptAssembler;

public class Main
{
	public static void main(String[] args) throws InvocationTargetException, InterruptedException {

		Path path = null;
		ArrayList<String> parameters = new ArrayList<String>(args.length);

		int position = 0;
		boolean assemble = false;

		for (String arg: args) {

			// Only the very first argument can be the flag; "x --assemble" keeps both words as
			// parameters and opens the editor on x.
			if (position == 0 && arg.equals("--assemble")) {

				assemble = true;
			}
			else {

				parameters.add(arg);
			}

			position++;
		}

		if (assemble) {

			// Exactly two paths are needed, so "--assemble a b" passes a and b to the assembler in
			// that order.
			if (parameters.size() != 2) {

				System.err.println("Wrong number of arguments for --assemble");
				System.exit(1);
			}

			try {
				
				CScriptAssembler.assemble(Paths.get(parameters.get(0)), Paths.get(parameters.get(1)));
			}
			catch (IOException e) {

				e.printStackTrace();
				System.exit(1);
			}
			catch (AssemblerException e) {

				System.err.println(e.getMessage());
				System.exit(1);
			}
		}
		else {

			if (parameters.size() >= 1) {

				path = Paths.get(parameters.get(0));
			}

			final Path fpath = path;

			// The editor is built on the Swing event thread, and main waits until construction
			// finishes. An IOException is only printed and does not end the process.
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override public void run() {

					try {

						if (fpath == null)
							new Editor();
						else
							new Editor(fpath);
					}
					catch (IOException e) {

						e.printStackTrace();
					}
				}
			});
		}
	}
}
