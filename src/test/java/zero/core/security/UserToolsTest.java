/*
 * Runs the zero script's user and encode commands in a temporary directory and checks what they
 * leave behind through FileBasedUserService and XOREncoder. zero() runs one command to completion,
 * keeps its combined output in out for assertion messages and returns the exit code. users() reads
 * config/zero.users in that same directory, the file the tool writes.
 */
package zero.core.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.security.userservice.FileBasedUserService;
import zero.core.security.util.XOREncoder;

/** zero user and zero encode as a user types them, and login against the user file they write. */
class UserToolsTest {
    @TempDir Path dir;
    String out;

    int zero(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(new File("zero").getAbsolutePath()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child process cannot block on a full pipe.
        out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor();
    }

    FileBasedUserService users() {
        return new FileBasedUserService(
                Map.of("/config/security/userservice/file/pathToUserfile", dir.resolve("config/zero.users").toString()));
    }

    @Test
    void userFileWrittenByTheToolIsReadAtLogin() throws Exception {
        // A second create for the same name fails, and so does update for an unknown user. remove
        // given a password also fails, and that last output must show Usage.
        assertEquals(0, zero("user", "create", "bob", "s3cret", "admins", "staff"), out);
        assertTrue(zero("user", "create", "bob", "other") != 0, out);
        assertTrue(zero("user", "update", "nobody", "pw") != 0, out);
        assertTrue(zero("user", "remove", "bob", "pw") != 0, out);
        assertTrue(out.contains("Usage"), out);
        FileBasedUserService users = users();
        Set<Principal> p = users.login("bob", "s3cret");
        assertTrue(p.contains(new PrincipalImpl("bob")) && p.contains(new GroupImpl("admins")) && p.contains(new GroupImpl("staff")), p.toString());
        assertTrue(users.login("bob", "wrong").isEmpty());
        assertTrue(users.login("ann", "s3cret").isEmpty());

        assertEquals(0, zero("user", "update", "bob", "n3w"), out);
        assertTrue(users.login("bob", "s3cret").isEmpty());
        // Updating the password keeps the groups bob was created with.
        assertTrue(users.login("bob", "n3w").contains(new GroupImpl("admins")), "update keeps the groups");
    }

    @Test
    void interactiveModeEndsAtTheEndOfInput() throws Exception {
        Process p = new ProcessBuilder(new File("zero").getAbsolutePath(), "user").directory(dir.toFile())
            .redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
        // The lines are fed in order: an empty line, the command, the name, the password, the
        // group, then an empty line. Closing the stream gives the end of input at which the tool
        // must stop.
        p.getOutputStream().write("\ncreate\ncarl\npw\nguests\n\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // The wait is bounded. destroyForcibly then cleans up in either case, before the result is
        // asserted.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended, "zero user ends at the end of its input");
        assertTrue(users().login("carl", "pw").contains(new GroupImpl("guests")));
    }

    @Test
    void encodedPasswordDecodes() throws Exception {
        assertEquals(0, zero("encode", "pässword"), out);
        // Takes the first "<xor>" and the non-space characters after it from the output; decoding
        // must give back the non-ASCII original.
        Matcher m = Pattern.compile("<xor>\\S*").matcher(out);
        assertTrue(m.find(), out);
        assertEquals("pässword", XOREncoder.decode(m.group()));
    }
}
