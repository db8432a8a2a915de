/*
 * Resolves small hand-written Ivy graphs with the zero conflict managers and checks which base
 * revision wins or which conflict is raised, then checks Dependency's parsing, printing and
 * ordering. resolve writes app, lib and base descriptors into a temporary file repository, builds
 * a new Ivy with a file resolver and the given manager, and resolves app. Calls within one test
 * rewrite the same descriptors.
 */
package zero.cli.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.conflict.ConflictManager;
import org.apache.ivy.plugins.resolver.FileSystemResolver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.ZeroConflictException;
import zero.cli.tasks.repo.management.ZeroConflictManager;
import zero.cli.tasks.repo.management.ZeroNonStrictConflictManager;

/** The rules resolving rests on: the conflict managers and the dependency specs. */
class ResolveRulesTest {
    @TempDir Path repo;

    /**
     * Writes the descriptor at the path that the ivy pattern in resolve reads:
     * repo/zero/<module>/ivys/ivy-<rev>.xml.
     */
    void ivy(String module, String rev, String deps) throws Exception {
        Path f = repo.resolve("zero/" + module + "/ivys/ivy-" + rev + ".xml");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "<ivy-module version=\"1.3\"><info organisation=\"zero\" module=\"" + module + "\" revision=\""
            + rev + "\"/><publications/><dependencies>" + deps + "</dependencies></ivy-module>");
    }

    static String dep(String module, String rev) {
        return "<dependency org=\"zero\" name=\"" + module + "\" rev=\"" + rev + "\"/>";
    }

    /** Resolves zero:app (which needs lib and base at baseRev; lib needs base at libBaseRev); returns the base revision taken. */
    String resolve(ConflictManager cm, String libBaseRev, String baseRev) throws Exception {
        ivy("base", "1.0.0", "");
        ivy("base", "1.0.1", "");
        ivy("lib", "1.0.0", dep("base", libBaseRev));
        ivy("app", "1.0.0", dep("lib", "1.0.0") + dep("base", baseRev));
        IvySettings settings = new IvySettings();
        // Each call gets a new cache directory, so no resolution sees files cached by an earlier
        // one.
        settings.setDefaultCache(Files.createTempDirectory(repo, "cache").toFile());
        FileSystemResolver resolver = new FileSystemResolver();
        resolver.setName("repo");
        resolver.addIvyPattern(repo + "/[organisation]/[module]/ivys/ivy-[revision].xml");
        resolver.addArtifactPattern(repo + "/[organisation]/[module]/[type]s/[artifact]-[revision].[ext]");
        settings.addResolver(resolver);
        settings.setDefaultResolver("repo");
        settings.addConflictManager("cm", cm);
        settings.setDefaultConflictManager(cm);
        ResolveReport report = Ivy.newInstance(settings).resolve(repo.resolve("zero/app/ivys/ivy-1.0.0.xml").toUri().toURL(),
            new ResolveOptions().setConfs(new String[] { "*" }));
        assertFalse(report.hasError());
        for (Object node : report.getDependencies()) {
            IvyNode n = (IvyNode) node;
            // Evicted base nodes are skipped, so the result is the revision the conflict manager
            // kept; it is null when every base node was evicted.
            if (n.getId().getName().equals("base") && !n.isCompletelyEvicted()) {
                return n.getResolvedId().getRevision();
            }
        }
        return null;
    }

    @Test
    void strictConflictManager() throws Exception {
        // With a range on lib's side, the strict manager takes app's 1.0.1. With two fixed
        // revisions, 1.0.0 against 1.0.1, it throws and names lib's requirement. With lib pinned
        // to [1.0.0,1.0.0] and app asking for a range, it takes 1.0.0.
        assertEquals("1.0.1", resolve(new ZeroConflictManager(), "[1.0.0,2.0.0[", "1.0.1"));
        ZeroConflictException ex = assertThrows(ZeroConflictException.class,
            () -> resolve(new ZeroConflictManager(), "1.0.0", "1.0.1"));
        assertTrue(ex.getMessage().contains("zero:base:1.0.0 required by zero:lib:1.0.0"), ex.getMessage());
        assertEquals("1.0.0", resolve(new ZeroConflictManager(), "[1.0.0,1.0.0]", "[1.0.0,2.0.0["));
    }

    @Test
    void nonStrictConflictManager() throws Exception {
        assertEquals("1.0.0", resolve(new ZeroNonStrictConflictManager(), "1.0.0", "[1.0.0,1.0.0]"));
        // Unlike the strict manager, fixed 1.0.0 against 1.0.1 raises no conflict here; 1.0.1 is
        // taken.
        assertEquals("1.0.1", resolve(new ZeroNonStrictConflictManager(), "1.0.0", "1.0.1"));
        assertEquals("1.0.0", resolve(new ZeroNonStrictConflictManager(), "[1.0.0,1.0.0]", "[1.0.0,2.0.0["));
    }

    @Test
    void dependencySpecs() {
        Dependency d = new Dependency("zero:zero.core:1.0.0");
        assertEquals("zero", d.org);
        assertEquals("zero.core", d.name);
        assertEquals("1.0.0", d.revision);
        // The colon form and the Ivy form with # and ; parse to equal dependencies.
        assertEquals(d, new Dependency("zero#zero.core;1.0.0"));
        Dependency noRev = new Dependency("zero#zero.core");
        // Without a revision, toString still ends in a colon and isMalformed is true; a bare name
        // gives an empty org.
        assertEquals("zero:zero.core:", noRev.toString());
        assertTrue(noRev.isMalformed());
        assertEquals("zero.core", new Dependency("zero.core").name);
        assertEquals("", new Dependency("zero.core").org);
        // normalized drops the "-project" suffix from the revision.
        assertEquals("zero:zero.core:1.0.21", new Dependency("zero:zero.core:1.0.21-project").normalized());
        // Revisions compare by number per part: 9 < 10, so 1.0.9 sorts first, though as strings
        // "1.0.9" sorts after "1.0.10".
        assertTrue(new Dependency("zero:a:1.0.9").compareTo(new Dependency("zero:a:1.0.10")) < 0);
    }
}
