/*
 * Converts an XHTML help document into per-command help property files: an XSLT stylesheet from
 * the app root turns the document into "key=value" lines, and each line is then rewritten and
 * grouped by command. A "command.name=" line starts a new file under app/tasks/help, and later
 * "full.x…" lines become numbered "full.N" entries in that file. Lines that do not start with
 * "full." are joined onto the previous entry. writeContents writes each command's list out with a
 * fixed comment header. Failures do not propagate; they only set the shared exit code.
 */
package zero.cli.tasks.commands;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import zero.cli.tasks.CliException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class GenerateHelp extends ZeroBaseTask {

	private static final String CLASS_NAME = GenerateHelp.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	@Override
	public String getCommand() {
		return "generate";
	}
	
	@Override
	public void runTask(List<String> args) throws CliException {
		String sourceMethod = "runTask";
		
		CommandLine parser = new CommandLine();
		List<String> options = new ArrayList<String>();
		// No options are registered, so parsing only checks the argument list; the XHTML path
		// itself is read straight from args below.
		parser.setValidOptions(options, 1);

		try {
			parser.parse(args);

			// A missing stylesheet or source file is logged and turned into a CliException, which
			// the catch at the end maps to exit code 1.
			File xsl = new File(getAppRoot() + File.separator + "app" + File.separator + "scripts" + File.separator + "docToHelp.xsl");
			if (!xsl.exists()) {
				LogHelper.log(log, Level.WARNING, CLASS_NAME,
						sourceMethod, "could not find style sheet");
				throw new CliException();
			}
			File sourceFile = new File(args.get(0));
			if (!sourceFile.exists()) {
				LogHelper.log(log, Level.WARNING, CLASS_NAME,
						sourceMethod, "could not find xhtml file {0}", new Object[]{args.get(0)});
				throw new CliException();
			}
			
			// The whole transform result is buffered in memory and decoded with the platform
			// default charset by toString.
			OutputStream stream = new ByteArrayOutputStream();
			TransformerFactory tf = TransformerFactory.newInstance();
			Source xsltSource = new StreamSource(xsl);

			Source source = new StreamSource(sourceFile);
			Result streamResult = new StreamResult(stream);
			Templates transformation = tf.newTemplates(xsltSource);
			Transformer transformer = transformation.newTransformer();
			transformer.transform(source, streamResult);
			String result = stream.toString();

			// Lines are trimmed below, which also strips a trailing "\r" left by CRLF output.
			String[] lines = result.split("\n");
			// i is the last "full.N" number used in the current command, and usage records whether
			// that command's "Usage:" header has been added yet.
			int i = 0;
			boolean usage = false;
			List<String> fileContents = null;
			File commandFile = null;
			String subtask = "subtask=";
			String COMMAND_NAME = "command.name=";
			String EXT = ".properties";
			// Output goes under the current working directory, not under the app root used for the
			// stylesheet.
			File help = ToolsUtils.createFile(new File("."), "app", "tasks", "help");
			ToolsUtils.mkdirs(help);
			for (String line : lines) {
				line = line.trim();
				LogHelper.log(log, Level.FINE, CLASS_NAME,
						sourceMethod, "Line is {0}", new Object[]{line});
				if (line.startsWith(subtask)) {
					String _subtask = line.substring(subtask.length());
					LogHelper.log(log, Level.FINE, CLASS_NAME,
							sourceMethod, "Subtask name is {0}", new Object[]{_subtask});
				} else if (line.startsWith(COMMAND_NAME)) {
					if (fileContents != null && fileContents.size() > 0 && commandFile != null) {
						writeContents(commandFile, fileContents);
					}
					fileContents = new ArrayList<String>();
					String commandName = line.substring(COMMAND_NAME.length()).trim();
					// Spaces separate command levels, so "command.name=app create" becomes the
					// file app/create.properties inside the help directory.
					commandName = commandName.replace(" ", File.separator);
					commandName += EXT;
					LogHelper.log(log, Level.FINE, CLASS_NAME,
							sourceMethod, "command name is {0}", new Object[]{commandName});
					commandFile = new File(help, commandName);
					ToolsUtils.mkdirs(commandFile.getParentFile());
					// Numbering and the usage header restart for every command file.
					i = 0;
					usage = false;
				} else {
					line = line.replace("&lt;", "<");
					line = line.replace("&gt;", ">");
					line = line.replace("&reg;", "");
					
					// Lines that come before the first "command.name=" line have no list yet and
					// are dropped.
					if (fileContents != null) {
						// A non-"full." line continues the previous entry, joined with one space
						// unless that entry already ends in "=" or a space; with no previous entry
						// the line is discarded.
						if (!line.startsWith("full.")) {
							if (!fileContents.isEmpty()) {
								String last = fileContents.remove(fileContents.size() - 1);
								if (!last.endsWith("=") && !last.endsWith(" ")) {
									last += " ";
								}
								fileContents.add(last + line);
							}
						} else {
							// Paragraphs after the first are separated by an empty numbered entry,
							// unless the previous entry is already empty.
							if (fileContents.size() > 1 && !fileContents.get(fileContents.size() - 1).endsWith("=") && line.startsWith("full.x.p")) {
								i++;
								fileContents.add("full." + i + "=");
							}
							if (line.startsWith("full.x.p")) {
								if (line.startsWith("full.x.p.note=")) {
									line = line.replace("full.x.p.note=", "full.x=Note:");
								} else if (line.startsWith("full.x.p.codeSample=")) {
									line = line.replace("full.x.p.codeSample=", "full.x=Code Sample:");
								} else if (line.startsWith("full.x.p.shortdesc=")) {
									line = line.replace("full.x.p.shortdesc=", "short=");
								} else {
									int index = line.indexOf("=");
									if (index != -1) {
										line = "full.x" + line.substring(index);
									}
								}
							} else if (line.startsWith("full.x.li")) {
								// The first list item of a command inserts "full.N=Usage:" and an
								// empty entry before the item itself.
								if (!usage) {
									i++;
									fileContents.add("full." + i + "=Usage:");
									i++;
									fileContents.add("full." + i + "=");
									usage = true;
								}
								line = line.replace("full.x.li=", "full.x=");
							}
							// Worked trace from i=0: "full.x.p.shortdesc=Makes app" becomes
							// "short=Makes app" and leaves i at 0. "full.x.p=Text" becomes
							// "full.1=Text". A second "full.x.p=More" adds the separator "full.2="
							// and then "full.3=More".
							if (line.startsWith("full.")) {
								i++;
							}
							line = line.replace("full.x", "full." + i);
							fileContents.add(line);
						}
					}
				}
								
				// The current command's file is rewritten after every line, so the last command is
				// complete when the loop ends without a write after it.
				if (fileContents != null && fileContents.size() > 0 && commandFile != null) {
					writeContents(commandFile, fileContents);
				}
			}
		} catch (IOException ex) {
			// Exit code 1 is set only when no earlier failure has already set a non-zero code.
			if ((Integer) GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		} catch (TransformerException ex) {
			if ((Integer) GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		} catch (CliException ex) {
			if ((Integer) GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
		}
	}
	
	/**
	 * Overwrites the file with a four-line comment header followed by one line per entry, and
	 * closes the writer even if a write fails.
	 */
	public static void writeContents(File file, List<String> contents) throws IOException {
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write("# ---------------------------------------------------\n");
			writer.write("# NLS_MESSAGEFORMAT_NONE\n");
			writer.write("# NLS_ENCODING=UNICODE\n");
			writer.write("# ---------------------------------------------------\n");
			for (String line : contents) {
				writer.write(line + "\n");
			}
			writer.flush();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
}
