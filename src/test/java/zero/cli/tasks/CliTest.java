/*
 * Runs the zero launcher as a separate process in an empty temporary directory and checks its exit
 * codes and merged output for help, version and an unknown command. Each call to zero overwrites
 * out, so every assertion reads the output of the call just before it.
 */
package zero.cli.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line as a user types it, through the zero launcher. */
class CliTest {
    @TempDir Path dir;
    String out;

    /**
     * The launcher path is made absolute against the test's working directory, because the process
     * itself runs in dir. Stderr is merged into stdout, and all output is read before waitFor, so
     * a full pipe cannot stall the child.
     */
    int zero(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(new File("zero").getAbsolutePath()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor();
    }

    @Test
    void helpListsTheCommands() throws Exception {
        assertEquals(0, zero("help"), out);
        for (String c : List.of("create", "resolve", "modulegroup", "version")) {
            // The leading newline requires each command name to start a line of the listing, not
            // merely to appear somewhere in the text.
            assertTrue(out.contains("\n" + c), out);
        }
        assertEquals(0, zero("help", "create"), out);
        assertTrue(out.contains("zero create"), out);
        assertEquals(0, zero("help", "modulegroup", "list"), out);
        assertTrue(out.contains("modulegroup list"), out);
    }

    @Test
    void version() throws Exception {
        assertEquals(0, zero("version"), out);
        assertTrue(out.contains("zero.kernel") && out.contains("zero.cli.tasks"), out);
    }

    @Test
    void unknownCommandFails() throws Exception {
        // Only a nonzero exit is required here, and the message must name the bad command.
        assertTrue(zero("nosuch") != 0, out);
        assertTrue(out.contains("nosuch"), out);
    }
}
