/*
 * Calls Main.invoke in-process on two small applications in a temporary directory. It reads the
 * exit code and the values the start produced from GlobalContext, and checks the zero.config
 * language, syntax errors, cliTask handler conditions and the JSON codec. testapp configures four
 * handlers whose conditions select by task name; bad has a config with a syntax error. Each run
 * starts the program afresh, so values checked after a run come from that run.
 */
package zero.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.TestApps;
import zero.core.context.GlobalContext;
import zero.json.Json;

/** The start of the program: resolved.properties, the zero.config language, conditions and the cliTask event. */
class MainTest {
    @TempDir static Path app;

    /**
     * Four cliTask handlers share one class and differ in condition and id: an exact name, a name
     * with a {who} parameter, an or of a regex and an exact name, and an and with a negation.
     */
    static final String HANDLERS = "/config/handlers += [\n"
        + " { \"events\": \"cliTask\", \"handler\": \"zero.core.TestTask.class\", \"conditions\": \"/event/task == echo\", \"instanceData\": { \"id\": \"echo\" } },\n"
        + " { \"events\": \"cliTask\", \"handler\": \"zero.core.TestTask.class\", \"conditions\": \"/event/task == greet/{who}\", \"instanceData\": { \"id\": \"greet\" } },\n"
        + " { \"events\": \"cliTask\", \"handler\": \"zero.core.TestTask.class\", \"conditions\": \"(/event/task =~ x[0-9]+) || (/event/task == y)\", \"instanceData\": { \"id\": \"either\" } },\n"
        + " { \"events\": \"cliTask\", \"handler\": \"zero.core.TestTask.class\", \"conditions\": \"(/event/task =~ z.*) && !(/event/task == zz)\", \"instanceData\": { \"id\": \"notzz\" } } ]\n";

    @BeforeAll
    static void makeApp() throws Exception {
        // Backslashes are turned into slashes because a backslash is an escape character in
        // properties files.
        write("testapp/.zero/private/resolved.properties", "dependencies=testapp,zero.kernel\nzero.kernel="
            + new File("004_zero").getAbsolutePath().replace('\\', '/') + "\n");
        write("testapp/config/zero.config", "# the application's settings come first\n"
            + "$name = \"world\"\n"
            + "/config/maxStopTime = 5\n/config/maxStopTime = 6\n"
            + "/config/greeting = \"hello, ${name} \\\"q\\\"\"\n"
            + "/config/list = [1, 2]\n/config/list += [3]\n/config/list += 4\n"
            + "/config/map = { \"a\": 1 }\n/config/map += { \"a\": 9, \"b\": true }\n"
            + "/config/copy = ${/config/greeting}\n"
            + "@include \"extra.config\" { \"$who\": \"included\" }\n"
            + HANDLERS);
        write("testapp/config/extra.config", "/config/fromInclude = \"${who} by ${name}\"\n");
        write("bad/.zero/private/resolved.properties", "dependencies=bad,zero.kernel\nzero.kernel="
            + new File("004_zero").getAbsolutePath().replace('\\', '/') + "\n");
        // The stray closing brace is a syntax error between the two assignments.
        write("bad/config/zero.config", "/config/a = 1\n} /config/b = 2\n");
    }

    static void write(String name, String text) throws Exception {
        TestApps.write(app, name, text);
    }

    static int run(String dir, String... args) {
        String[] all = new String[args.length + 1];
        all[0] = "-apphome=" + app.resolve(dir);
        System.arraycopy(args, 0, all, 1, args.length);
        Main.invoke(all);
        // Returns -100 when the run left no exit code.
        return GlobalContext.zget("/config/exitCode", -100);
    }

    @Test
    void taskRunsWithItsArgs() {
        assertEquals(2, run("testapp", "echo", "a", "-b"));
        assertEquals("echo::[a, -b]", GlobalContext.zget("/tmp/ran"));
    }

    @Test
    void configLanguage() {
        run("testapp", "echo");
        // The second assignment of 6 does not replace the first, so 5 stays.
        assertEquals(5L, (Long) GlobalContext.zget("/config/maxStopTime"));
        assertEquals("hello, world \"q\"", GlobalContext.zget("/config/greeting"));
        // += appends a list element by element and a single value as one element.
        assertEquals(List.of(1L, 2L, 3L, 4L), GlobalContext.zget("/config/list"));
        // += on a map adds b but keeps the existing a:1 rather than taking 9.
        assertEquals(Map.of("a", 1L, "b", true), GlobalContext.zget("/config/map"));
        assertEquals("hello, world \"q\"", GlobalContext.zget("/config/copy"));
        // The include's parameter object sets $who, and $name from the including file is visible
        // in the included one.
        assertEquals("included by world", GlobalContext.zget("/config/fromInclude"));
        // The interpreter class is set even though testapp's config never names it.
        assertEquals("zero.core.interpreter.JavaInterpreter", GlobalContext.zget("/config/interpreters/.class"));
    }

    @Test
    void syntaxErrorStopsTheStart() {
        assertEquals(-1, run("bad", "echo"));
        // The start stops at the error, so /config/b is never set and the exit code is -1.
        assertEquals(false, GlobalContext.zcontains("/config/b"));
    }

    @Test
    void conditionsChooseTheHandler() {
        run("testapp", "greet/bob");
        // greet/{who} binds bob as who, which shows in the recorded result.
        assertEquals("greet:bob:[]", GlobalContext.zget("/tmp/ran"));
        run("testapp", "x12");
        assertEquals("either::[]", GlobalContext.zget("/tmp/ran"));
        run("testapp", "y");
        assertEquals("either::[]", GlobalContext.zget("/tmp/ran"));
        run("testapp", "zq");
        assertEquals("notzz::[]", GlobalContext.zget("/tmp/ran"));
        // zz matches z.* but is excluded by the negation, and no other condition matches, so no
        // handler runs and the exit code is -1.
        assertEquals(-1, run("testapp", "zz"));
        assertEquals(false, GlobalContext.zcontains("/tmp/ran"));
    }

    @Test
    void jsonRoundTrip() throws Exception {
        String text = "{\"s\":\"a\\\"b\\\\c\\n\\u00e9\",\"n\":-12,\"d\":1.5e2,\"l\":[true,false,null],\"m\":{}}";
        Object decoded = Json.decode(text);
        // Integers decode as Long and 1.5e2 as Double 150.0; Arrays.asList is used because List.of
        // rejects the null element.
        assertEquals(Map.of("s", "a\"b\\c\n\u00e9", "n", -12L, "d", 150.0, "l", java.util.Arrays.asList(true, false, null), "m", Map.of()), decoded);
        assertEquals(decoded, Json.decode(Json.encode(decoded)));
    }

    @Test
    void jsonEncodesCharactersAndPrimitiveArrays() throws Exception {
        run("testapp", "echo");
        // A char encodes as a one-character string and an int array as a JSON array.
        assertEquals("[\"x\",[1,2]]", Json.encode(List.of('x', new int[] {1, 2}), false));
    }
}
