/*
 * Drives the module repository commands through the launcher against a private CLI home set by
 * ZERO_HOME. Setup runs once: it links the build's directories into the home, copies its config,
 * creates module group "test" backed by a file remote, publishes every built module zip into that
 * remote, and creates the application myapp. The tests share this state through static fields and
 * build on each other in @Order sequence. Publishing, switching groups and updating history all
 * change what later tests see, so the order cannot be shuffled without reworking them. The two
 * tests at order 2 may run in either order.
 */
package zero.cli.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the module repository through the zero launcher, with a CLI home of its own (module group
 * "test", repository under the home) whose remote is a file repository this test fills from the build's
 * module zips (target/modules).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RepositoryTest {
    @TempDir static Path tmp;
    static Path home, remote, apps, app;
    static String out;

    /**
     * Like CliTest.zero, but with ZERO_HOME pointing at the test home, so no user-level repository
     * is touched. Every call overwrites out.
     */
    static int zero(Path dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(new File("zero").getAbsolutePath()));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
        pb.environment().put("ZERO_HOME", home.toString());
        Process p = pb.start();
        out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor();
    }

    static String read(Path p) throws Exception {
        return Files.readString(p);
    }

    @BeforeAll
    static void makeRepository() throws Exception {
        // The working directory is the module root that holds target, 004_zero, 010_tasks and the
        // config files named below.
        Path src = Path.of("").toAbsolutePath();
        home = Files.createDirectories(tmp.resolve("home"));
        for (String d : List.of("target", "004_zero", "010_tasks")) {
            // Symbolic links let the home use the build output and module directories without
            // copying them; unlink removes them again.
            Files.createSymbolicLink(home.resolve(d), src.resolve(d));
        }
        // These files are copied rather than linked, so anything the launcher writes to them in
        // the home leaves the source tree unchanged.
        for (String f : List.of(".zero/private/resolved.properties", "config/logging.properties",
                "config/local.properties", "META-INF/MANIFEST.MF")) {
            Files.createDirectories(home.resolve(f).getParent());
            Files.copy(src.resolve(f), home.resolve(f));
        }
        Files.createDirectories(home.resolve(".zero/shared"));
        // The home's resolve history names module group test, the group created just below.
        Files.writeString(home.resolve(".zero/shared/resolve.history"), "modulegroup=test\n");
        remote = tmp.resolve("remote");
        apps = Files.createDirectories(tmp.resolve("apps"));
        app = apps.resolve("myapp");
        // Creates group test with the file remote and a maven URL under tmp/m2; it runs in tmp,
        // outside any application.
        assertEquals(0, zero(tmp, "modulegroup", "create", "test", "file=" + remote, "maven=file://" + tmp + "/m2/"), out);
        // The try-with-resources closes the directory stream. Each zip must publish with exit 0
        // before any test starts.
        try (var zips = Files.list(src.resolve("target/modules"))) {
            for (Path zip : zips.toList()) {
                assertEquals(0, zero(tmp, "repository", "publish", remote.toString(), "-f=" + zip), out);
            }
        }
        // myapp is created here, so the first test only inspects the result.
        assertEquals(0, zero(apps, "create", "myapp"), out);
    }

    @AfterAll
    static void unlink() throws Exception {
        for (String d : List.of("target", "004_zero", "010_tasks")) {
            Files.delete(home.resolve(d));
        }
    }

    @Test @Order(1)
    void create() throws Exception {
        String resolved = read(app.resolve(".zero/private/resolved.properties"));
        // The dependency line lists the application first, then its modules in the order the
        // launcher resolved them.
        assertTrue(resolved.contains("dependencies=myapp,zero.core,zero.cli.tasks,zero.kernel"), resolved);
        // Modules resolve to their expanded copy inside the home's repository for group test.
        assertTrue(resolved.contains("zero.core=" + home.resolve("zero-repository/test/expanded/zero.core-1.0.0")), resolved);
        assertTrue(Files.isRegularFile(app.resolve("public/index.html")));
        // Creating an existing application exits with 2 and reports that it already exists.
        assertEquals(2, zero(apps, "create", "myapp"), out);
        assertTrue(out.contains("already exists"), out);
        // With linkto, the new application's resolved.properties points the myapp entry at the
        // existing directory instead of a repository copy.
        assertEquals(0, zero(apps, "create", "linked", "linkto", "myapp"), out);
        assertTrue(read(apps.resolve("linked/.zero/private/resolved.properties")).contains("myapp=" + app), out);
        // "from" copies an existing module as a new application, and the ivy.xml is rewritten to
        // carry the new module name "copy".
        assertEquals(0, zero(apps, "create", "copy", "from", "zero:zero.kernel"), out);
        assertTrue(read(apps.resolve("copy/config/ivy.xml")).contains("module=\"copy\""));
        // A word other than from or linkto in that position gives exit 1.
        assertEquals(1, zero(apps, "create", "other", "rom", "myapp"), out);
    }

    @Test @Order(2)
    void resolveUpdateVersion() throws Exception {
        assertEquals(0, zero(app, "resolve"), out);
        assertEquals(0, zero(app, "update"), out);
        assertEquals(0, zero(app, "version"), out);
        assertTrue(out.contains("zero:zero.core:1.0.0") && out.contains("zero:zero.kernel:1.0.0"), out);
    }

    @Test @Order(2)
    void helpInTheApplication() throws Exception {
        Path ivy = app.resolve("config/ivy.xml");
        // Adds zero.data with a range, so the following resolve pulls it in and its commands join
        // the help listing.
        Files.writeString(ivy, read(ivy).replace("</dependencies>",
                "  <dependency org=\"zero\" name=\"zero.data\" rev=\"[1.0.0, 2.0.0[\"/>\n  </dependencies>"));
        assertEquals(0, zero(app, "resolve"), out);
        assertEquals(0, zero(app, "help"), out);
        for (String c : List.of("create", "version", "start", "stats", "recycle", "run", "runsql")) {
            // Splitting with limit -1 on "\n" + c + "\t" gives exactly 2 pieces only when that
            // line prefix occurs once; for example "a\nrun\tb" splits into ["a", "b"]. Each
            // command must therefore be listed exactly once.
            assertEquals(2, out.split("\n" + c + "\t", -1).length, out);
        }
        assertEquals(0, zero(app, "help", "stats"), out);
        assertTrue(out.contains("zero stats"), out);
        assertEquals(0, zero(app, "help", "run"), out);
        assertTrue(out.contains("zero run"), out);
        // Help for an unknown command exits with 1, not with the 2 used for an existing target.
        assertEquals(1, zero(app, "help", "nosuch"), out);
    }

    @Test @Order(3)
    void compile() throws Exception {
        Files.createDirectories(app.resolve("java/demo"));
        Files.writeString(app.resolve("java/demo/Hello.java"), "package demo; public class Hello {}\n");
        assertEquals(0, zero(app, "compile"), out);
        // compile writes classes to classes/ mirroring the package path under java/.
        assertTrue(Files.isRegularFile(app.resolve("classes/demo/Hello.class")), out);
    }

    @Test @Order(4)
    void packagePublishSearch() throws Exception {
        assertEquals(0, zero(app, "package"), out);
        // Plain package and standalone package produce separate zips, myapp-1.0.0 and
        // myapp-all-1.0.0, in export/.
        assertEquals(0, zero(app, "package", "standalone"), out);
        assertTrue(Files.isRegularFile(app.resolve("export/myapp-1.0.0.zip")), out);
        assertTrue(Files.isRegularFile(app.resolve("export/myapp-all-1.0.0.zip")), out);
        assertEquals(0, zero(app, "publish", "-appname=myapp", "-update"), out);
        assertEquals(0, zero(app, "search"), out);
        assertTrue(out.contains("zero:myapp:1.0.0") && out.contains("zero:zero.core:1.0.0"), out);
        assertEquals(0, zero(app, "search", "zero:zero.ker*", "-remote", "-json"), out);
        // The whole JSON array must equal one entry, so at this point the remote holds only kernel
        // 1.0.0; historyFilterAndRollback adds 1.0.1 later.
        assertTrue(out.contains("[\"zero:zero.kernel:1.0.0\"]"), out);
    }

    @Test @Order(5)
    void modulegroup() throws Exception {
        assertEquals(0, zero(app, "modulegroup", "list"), out);
        assertTrue(out.contains("zero:zero.application.template:1.0.0"), out);
        assertEquals(0, zero(app, "modulegroup", "info"), out);
        assertTrue(out.contains("Module group: test") && out.contains(remote.toString()), out);
        assertEquals(0, zero(app, "modulegroup", "addurl", "zero=file://" + tmp + "/more/"), out);
        // Adding the same URL a second time exits with 2.
        assertEquals(2, zero(app, "modulegroup", "addurl", "zero=file://" + tmp + "/more/"), out);
        // The template is deleted from the group and then fetched again with get, which restores
        // revision 1.0.0.
        assertEquals(0, zero(app, "modulegroup", "delete", "zero:zero.application.template:1.0.0"), out);
        assertEquals(0, zero(app, "modulegroup", "get", "zero:zero.application.template"), out);
        assertTrue(out.contains("zero:zero.application.template:1.0.0"), out);
        assertEquals(0, zero(app, "modulegroup", "update"), out);
        assertEquals(0, zero(app, "modulegroup", "prune"), out);
        // Deleting zero.core and destroying group test both exit with 1, while the spare group
        // below can be created, rejected as a duplicate with 2, and destroyed.
        assertEquals(1, zero(app, "modulegroup", "delete", "zero:zero.core:1.0.0"), out);
        assertEquals(1, zero(app, "modulegroup", "destroy", "test"), out);
        assertEquals(0, zero(tmp, "modulegroup", "create", "spare", "file=" + remote, "maven=file://" + tmp + "/m2/"), out);
        assertEquals(2, zero(tmp, "modulegroup", "create", "spare", "file=" + remote), out);
        assertEquals(0, zero(tmp, "modulegroup", "destroy", "spare"), out);
        assertTrue(Files.notExists(home.resolve("zero-repository/spare")));
    }

    @Test @Order(6)
    void repository() throws Exception {
        assertEquals(0, zero(app, "repository", "info"), out);
        assertTrue(out.contains(home.resolve("zero-repository").toString()) && out.contains("Module group: test"), out);
        assertEquals(0, zero(app, "repository", "list", remote.toString()), out);
        // The remote has the build's modules but not myapp, while listing group test does show
        // myapp, so publish in packagePublishSearch went into the group and not the remote.
        assertTrue(out.contains("zero:zero.core:1.0.0") && !out.contains("myapp"), out);
        assertEquals(0, zero(app, "repository", "list", "test"), out);
        assertTrue(out.contains("zero:myapp:1.0.0"), out);
    }

    @Test @Order(7)
    void switchModuleGroup() throws Exception {
        // Group other reaches the same remote through a "zero=" URL instead of "file=".
        assertEquals(0, zero(tmp, "modulegroup", "create", "other", "zero=file://" + remote + "/", "maven=file://" + tmp + "/m2/"), out);
        assertEquals(0, zero(app, "switch", "-ignorepeers", "other"), out);
        // Switching rewrites both the resolve history and resolved.properties to point at the
        // other group's expanded modules.
        assertTrue(read(app.resolve(".zero/shared/resolve.history")).contains("modulegroup=other"));
        assertTrue(read(app.resolve(".zero/private/resolved.properties")).contains("zero-repository/other/expanded/zero.core-1.0.0"));
        assertEquals(1, zero(app, "switch", "nosuch"), out);
        // Switching back to test restores the group the later tests expect.
        assertEquals(0, zero(app, "switch", "test"), out);
    }

    /** The resolve history pins revisions for resolve; update takes the newest; rollback restores the previous history. */
    @Test @Order(8)
    void historyFilterAndRollback() throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src"));
        // A copy of zero.kernel is made under tmp/src, to publish a newer revision of it.
        assertEquals(0, zero(src, "create", "zero.kernel", "from", "zero:zero.kernel", "-ignorepeers"), out);
        Path ivy = src.resolve("zero.kernel/config/ivy.xml");
        // Bumping the revision to 1.0.1 lets the remote hold two kernel revisions after
        // publishing.
        Files.writeString(ivy, read(ivy).replace("revision=\"1.0.0\"", "revision=\"1.0.1\""));
        assertEquals(0, zero(src.resolve("zero.kernel"), "package"), out);
        assertEquals(0, zero(src.resolve("zero.kernel"), "repository", "publish", remote.toString()), out);
        // modulegroup update brings 1.0.1 from the remote into the group.
        assertEquals(0, zero(app, "modulegroup", "update"), out);
        assertTrue(out.contains("zero:zero.kernel:1.0.1"), out);
        Path resolved = app.resolve(".zero/private/resolved.properties");
        assertEquals(0, zero(app, "resolve"), out);
        // resolve keeps 1.0.0 because the history pins the revision taken before; update then
        // moves to 1.0.1, resolve keeps that, and rollback returns to 1.0.0.
        assertTrue(read(resolved).contains("zero.kernel-1.0.0"), out);
        assertEquals(0, zero(app, "update"), out);
        assertTrue(read(resolved).contains("zero.kernel-1.0.1"), out);
        assertEquals(0, zero(app, "resolve"), out);
        assertTrue(read(resolved).contains("zero.kernel-1.0.1"), out);
        assertEquals(0, zero(app, "rollback"), out);
        assertTrue(read(resolved).contains("zero.kernel-1.0.0"), out);
    }

    @Test @Order(9)
    void unknownModule() throws Exception {
        Path bad = apps.resolve("bad");
        assertEquals(0, zero(apps, "create", "bad"), out);
        Path ivy = bad.resolve("config/ivy.xml");
        Files.writeString(ivy, read(ivy).replace("<dependencies>", "<dependencies><dependency org=\"zero\" name=\"nosuch\" rev=\"1.0\"/>"));
        assertEquals(1, zero(bad, "resolve"), out);
        // The failure message names the unresolvable module in org:name:rev form.
        assertTrue(out.contains("could not be resolved") && out.contains("zero:nosuch:1.0"), out);
    }

    @Test @Order(10)
    void generate() throws Exception {
        // createDirectories returns tmp/doc/app/scripts, and two getParent calls give tmp/doc as
        // the module root.
        Path mod = Files.createDirectories(tmp.resolve("doc/app/scripts")).getParent().getParent();
        Files.copy(Path.of("010_tasks/app/scripts/docToHelp.xsl"), mod.resolve("app/scripts/docToHelp.xsl"));
        // The heading hello, the shortdesc paragraph, the list item and the last paragraph become
        // the short text, usage and description of the generated help file.
        Files.writeString(mod.resolve("doc.xhtml"), "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>hello</h1>"
            + "<p class=\"shortdesc\">Say hello</p><ul><li>zero hello</li></ul><p>Prints a greeting.</p></body></html>");
        assertEquals(0, zero(mod, "generate", "doc.xhtml"), out);
        // The generated file is named after the heading hello, under app/tasks/help.
        String help = read(mod.resolve("app/tasks/help/hello.properties"));
        assertTrue(help.contains("short=Say hello") && help.contains("=zero hello") && help.contains("=Prints a greeting."), help);
    }

    @Test @Order(11)
    void helpForEachCommand() throws Exception {
        for (String c : List.of("create", "resolve", "update", "rollback", "switch", "compile", "package", "publish",
                "search", "version", "generate", "modulegroup create", "modulegroup addurl", "modulegroup list",
                "modulegroup get", "modulegroup update", "modulegroup info", "modulegroup prune", "modulegroup delete",
                "modulegroup destroy", "repository info", "repository list", "repository publish")) {
            List<String> args = new ArrayList<>(List.of("help"));
            // Multiword commands are split so that each word becomes a separate argument after
            // help.
            args.addAll(List.of(c.split(" ")));
            assertEquals(0, zero(tmp, args.toArray(new String[0])), out);
            assertTrue(out.contains("zero " + c), out);
        }
    }
}
