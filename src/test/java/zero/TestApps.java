package zero;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Applications in temporary folders that the tests run with the checkout's zero launcher. */
public final class TestApps {
    private TestApps() {
    }

    public static void write(Path app, String name, String text) throws IOException {
        Path p = app.resolve(name);
        Files.createDirectories(p.getParent());
        // Overwrites a file that is already there.
        Files.writeString(p, text);
    }

    public static int freePort() throws IOException {
        // The port is free only at this moment; the socket is closed before the application binds
        // it.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /**
     * The lines of an application's .zero/private/resolved.properties: its name and its modules, each "name=folder" of
     * the checkout, then zero.core and zero.kernel.
     */
    public static String resolved(String name, String... modules) {
        // Relative to the working directory, so the tests must run from the checkout root.
        String home = new File("").getAbsolutePath();
        StringBuilder dependencies = new StringBuilder("dependencies=" + name), folders = new StringBuilder();
        List<String> all = new ArrayList<>(List.of(modules));
        all.addAll(List.of("zero.core=005_zero", "zero.kernel=004_zero"));
        for (String module : all) {
            // E.g. "zero.acf=006_acf" adds zero.acf to dependencies and the line
            // zero.acf=<checkout>/006_acf.
            String[] nameAndFolder = module.split("=");
            dependencies.append(',').append(nameAndFolder[0]);
            folders.append(nameAndFolder[0]).append('=').append(home).append('/').append(nameAndFolder[1]).append('\n');
        }
        return dependencies + "\n" + folders;
    }

    /** Starts zero run in the application and waits up to 30 s until its run.log shows the text. */
    public static Process run(Path app, String shown) throws Exception {
        Process zero = new ProcessBuilder(new File("").getAbsolutePath() + "/zero", "run").directory(app.toFile())
            .redirectErrorStream(true).redirectOutput(app.resolve("run.log").toFile()).start();
        // 150 tries of 200 ms give the 30 s limit; the method returns even when the text never
        // appears.
        for (int i = 0; i < 150 && !Files.readString(app.resolve("run.log")).contains(shown); i++) {
            Thread.sleep(200);
        }
        return zero;
    }
}
