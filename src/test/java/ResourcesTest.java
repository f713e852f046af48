import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas's own pack reader: the block header and offset tables, path.N block files, lastByte, string blocks. */
public class ResourcesTest {

    @BeforeClass
    public static void idle() throws Exception {
        Harness.start();
        // the reader's state is shared with the game: wait until it has left the loading screens
        assertTrue(Harness.waitFor(() -> Arrays.binarySearch(new int[] {0, 1, 9, 26, 32}, GameCanvas.screenId) < 0, 30000));
        Harness.frames(2);
    }

    private static Object call(String name, int arg) throws Exception {
        // A negative arg selects the overload without parameters, so negative values cannot be
        // passed.
        Method m = GameCanvas.class.getDeclaredMethod(name, arg < 0 ? new Class[0] : new Class[] {int.class});
        m.setAccessible(true);
        return arg < 0 ? m.invoke(null) : m.invoke(null, arg);
    }

    private static void write(File f, int... bytes) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) {
            for (int b : bytes) o.write(b);
        }
        f.deleteOnExit();
    }

    @Test
    public void readsEntriesAcrossTwoBlocksInAnyOrder() throws Exception {
        // target/test-classes: on the classpath GameCanvas opens resources from, but not in the jar
        File dir = new File(ResourcesTest.class.getResource("ResourcesTest.class").toURI()).getParentFile();
        // "/rt": 3 entries, 2 blocks starting at entries 0 and 2; block 0's offsets (absolute) 20, 23, 27
        write(new File(dir, "rt"), 3, 0, 2, 0, 0, 0, 2, 0,
                20, 0, 0, 0, 23, 0, 0, 0, 27, 0, 0, 0,
                7, 'a', 'b', 9, 1, 2, 3);
        // "/rt.1": block 1 has no header, just its offsets 8, 10 and entry 2
        write(new File(dir, "rt.1"), 8, 0, 0, 0, 10, 0, 0, 0, 5, 42);
        java.lang.reflect.Field path = GameCanvas.class.getDeclaredField("currentPath");
        path.setAccessible(true);
        // The game's current pack is saved so it can be reopened afterwards; later tests and the
        // running game read from it.
        String gamePath = (String) path.get(null);
        try {
            GameCanvas.openResource("/rt");
            // The first byte of each entry comes back in lastByte, and the rest is the record.
            // Entry 2 spans rt.1 bytes 8..10: lastByte 5, record {42}.
            assertArrayEquals(new byte[] {42}, GameCanvas.readRecord(2));
            assertEquals(5, GameCanvas.lastByte);
            assertArrayEquals("ab".getBytes(), GameCanvas.readRecord(0));
            assertEquals(7, GameCanvas.lastByte);
            assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.readRecord(1));
            assertEquals(9, GameCanvas.lastByte);
            // backwards inside block 0: the stream is reopened and skipped forward again
            assertArrayEquals("ab".getBytes(), GameCanvas.readRecord(0));
            // This returns entry 1's size without its first byte: 27 - 23 - 1 = 3.
            assertEquals(3, call("seekToOffset", 1));
            assertEquals(9, GameCanvas.lastByte);
        } finally {
            call("releaseStream", -1);
            if (gamePath != null) GameCanvas.openResource(gamePath); // the game's pack, as it left it
        }
    }

    @Test
    public void stringBlockMatchesItsSource() throws Exception {
        call("loadStrings", 8);
        int n = 0;
        for (String line : Files.readAllLines(Paths.get("tools/res/strings8.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            // Source lines read "id text", with \n written as a backslash and n.
            assertEquals(line.substring(sp + 1).replace("\\n", "\n"), GameCanvas.getString(8, Integer.parseInt(line.substring(0, sp))));
            n++;
        }
        assertTrue(n > 20);
        // Ids outside the block give an empty string rather than throwing.
        assertEquals("", GameCanvas.getString(8, -1));
        assertEquals("", GameCanvas.getString(8, 10000));
    }
}
