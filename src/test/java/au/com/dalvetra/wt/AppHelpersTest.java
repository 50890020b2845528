/*
 * Checks AppHelpers.getIndexFileFullPath, which resolves an index file name against directories
 * given in order.
 */
package au.com.dalvetra.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    /**
     * TemporaryFolder makes fresh folders for each test and deletes them afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void indexFileIsTakenFromTheFirstDirectoryHoldingANonEmptyCopy() throws Exception {
        // Folder a holds a zero-byte copy and folder b a one-byte copy; the empty copy is passed
        // over although its folder comes first.
        File empty = tmp.newFolder("a"), full = tmp.newFolder("b");
        Files.write(new File(empty, "enwiki1.idx").toPath(), new byte[0]);
        Files.write(new File(full, "enwiki1.idx").toPath(), new byte[]{1});
        assertEquals(new File(full, "enwiki1.idx").getAbsolutePath(),
                AppHelpers.getIndexFileFullPath("enwiki1.idx", empty.getPath(), full.getPath()));
        // An absolute name comes back as given, and a name found in neither folder gives null.
        assertEquals("/abs/x.idx", AppHelpers.getIndexFileFullPath("/abs/x.idx", empty.getPath(), full.getPath()));
        assertNull(AppHelpers.getIndexFileFullPath("none.idx", empty.getPath(), full.getPath()));
    }
}
