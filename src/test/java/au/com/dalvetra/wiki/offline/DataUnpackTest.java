package au.com.dalvetra.wiki.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import au.com.dalvetra.io.FileUtils;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The unpacking of a full app's expansion zip (the step DataUnpackService runs). */
public class DataUnpackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipEntriesGoToTheDocListIndexAndDataFiles() throws Exception {
        String[] names = {"doc.lst", "index.db", "wikipedia.db"};
        File zipFile = tmp.newFile("main.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        File data = tmp.newFolder("nl");
        DataUnpack unpack = new DataUnpack(new int[] {0, 0, 0}, names);
        unpack.setDoclistFile(tmp.getRoot() + "/full.nl.dlt");
        unpack.setIndexFile(tmp.getRoot() + "/full.nl.idx");
        unpack.setDataPath(data.getPath());

        unpack.unpackFiles(new ZipResourceFile(zipFile.getPath()), new FileUtils.Progress() {
            public void infoProgress(Integer percent) {
            }

            public void moveToNextStage() {
            }
        });

        assertEquals("content of doc.lst", read(tmp.getRoot() + "/full.nl.dlt"));
        assertEquals("content of index.db", read(tmp.getRoot() + "/full.nl.idx"));
        assertEquals("content of wikipedia.db", read(data + "/wikipedia.db"));
        assertFalse(new File("doc.lst").exists());
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
