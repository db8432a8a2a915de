package zero;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Applications in temporary folders that the tests run with the checkout's zero launcher. */
public final class TestApps {
    private TestApps() {
    }

    public static void write(Path app, String name, String text) throws IOException {
        Path p = app.resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    /** Starts zero run in the application and waits up to 30 s until its run.log shows the text. */
    public static Process run(Path app, String shown) throws Exception {
        Process zero = new ProcessBuilder(new File("").getAbsolutePath() + "/zero", "run").directory(app.toFile())
            .redirectErrorStream(true).redirectOutput(app.resolve("run.log").toFile()).start();
        for (int i = 0; i < 150 && !Files.readString(app.resolve("run.log")).contains(shown); i++) {
            Thread.sleep(200);
        }
        return zero;
    }
}
