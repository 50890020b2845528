/*
 * Checks the helper libraries one case per test: gzip and piece copies in a JUnit temporary
 * folder, watched by a progress recorder; newest-first wildcard listing; sentence bounds in Latin
 * and CJK text; form data read and written; and HTTP GETs that a host property sends to a local
 * server. The tests share no state except that system property, which the HTTP test puts back when
 * it ends.
 */
package au.com.dalvetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import au.com.dalvetra.io.FileUtils;
import au.com.dalvetra.io.GZIP;
import au.com.dalvetra.io.IO;
import au.com.dalvetra.io.WildcardFileStack;
import au.com.dalvetra.json.form.DataFormEx;
import au.com.dalvetra.json.form.DataJson;
import au.com.dalvetra.json.form.FormField;
import au.com.dalvetra.json.form.FormGroup;
import au.com.dalvetra.lang.CJK;
import au.com.dalvetra.lang.StringUtils;
import au.com.dalvetra.lang.Unicode;
import au.com.dalvetra.services.HttpConnection;

/** The rules of the io / lang / json.form / HTTP libraries that the app's jobs rest on. */
public class LibrariesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps every percent reported, in order, and counts stage switches, so tests can check the
     * last percent and that a plain copy never switches stage.
     */
    static class Recorder implements FileUtils.Progress {
        final List<Integer> percents = new ArrayList<>();
        int stages;

        @Override
        public void infoProgress(Integer percent) {
            percents.add(percent);
        }

        @Override
        public void moveToNextStage() {
            stages++;
        }
    }

    @Test
    public void gzipRoundTripToFile() throws Exception {
        byte[] text = "doc list\n".repeat(5000).getBytes(StandardCharsets.UTF_8);
        File gz = tmp.newFile("list.gz"), out = new File(tmp.getRoot(), "list");
        Files.write(gz.toPath(), GZIP.compress(text));
        Recorder p = new Recorder();
        // The unpacked size, 9 × 5000 = 45000 bytes, is passed as the expected size; the last
        // percent reported must be 100.
        GZIP.decompressToFile(gz, out, p, text.length);
        assertArrayEquals(text, Files.readAllBytes(out.toPath()));
        assertEquals(100, (int) p.percents.get(p.percents.size() - 1));
    }

    @Test
    public void pieceCopyHeadAndTailWithProgress() throws Exception {
        byte[] data = new byte[1000000];
        // Each byte is the low 8 bits of i × 31, e.g. i = 9 gives 279, kept as 23, so the file is
        // not one repeated value.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        File src = tmp.newFile("main.obb");
        Files.write(src.toPath(), data);
        File head = new File(tmp.getRoot(), "head"), tail = new File(tmp.getRoot(), "idx");
        Recorder p = new Recorder();
        // Offset -1 with 400000 must give the first 400000 bytes and offset 0 with 600000 the last
        // 600000, so the two pieces rebuild the whole file.
        FileUtils.copyPiece(src.getPath(), head.getPath(), -1, 400000, p);
        FileUtils.copyPiece(src.getPath(), tail.getPath(), 0, 600000, p);
        assertArrayEquals(Arrays.copyOfRange(data, 0, 400000), Files.readAllBytes(head.toPath()));
        assertArrayEquals(Arrays.copyOfRange(data, 400000, 1000000), Files.readAllBytes(tail.toPath()));
        assertTrue(p.percents.contains(100));
        assertEquals(0, p.stages);

        File copy = new File(tmp.getRoot(), "db/copy");
        FileUtils.copyPieceIfNotTheSame(src.getPath(), copy.getPath(), null);
        long stamp = copy.lastModified();
        // Copying again onto an identical file must not rewrite it, so its modification time stays
        // the same.
        FileUtils.copyPieceIfNotTheSame(src.getPath(), copy.getPath(), null);
        assertEquals(stamp, copy.lastModified());
        // The stream copy overwrites the 400000-byte head with all 1000000 bytes.
        FileUtils.copyFile(new ByteArrayInputStream(data), head, p, data.length);
        assertEquals(data.length, head.length());
    }

    @Test
    public void wildcardStackListsNewestFirst() throws Exception {
        File a = tmp.newFile("x__a"), b = tmp.newFile("x__b");
        tmp.newFile("other");
        // Times are in milliseconds, so b is newer; the file named other does not fit *__* and is
        // left out.
        a.setLastModified(1000000000L);
        b.setLastModified(2000000000L);
        WildcardFileStack fs = new WildcardFileStack(tmp.getRoot(), "*__*");
        fs.listFiles();
        fs.sortByDate();
        assertEquals(2, fs.size());
        assertEquals(b, fs.next());
        assertEquals(a, fs.next());
        assertNull(fs.next());
    }

    @Test
    public void cjkAndSentences() {
        assertTrue(CJK.isCJKLangCode("zh"));
        assertTrue(CJK.isCJKLangCode("ja"));
        assertFalse(CJK.isCJKLangCode("en"));
        String en = "First one. The key word is here. Last.";
        int pos = en.indexOf("key");
        // The expected piece starts at the sentence's first letter, after the space that follows
        // the previous full stop, and ends just past its own full stop.
        assertEquals("The key word is here.", en.substring(Unicode.backToBeginning(en, pos), Unicode.toFullStop(en, pos)));
        String zh = "第一句。关键词在这里。最后";
        pos = zh.indexOf("关键");
        // With the ideographic full stop and no spaces, the same rule holds.
        assertEquals("关键词在这里。", zh.substring(Unicode.backToBeginning(zh, pos), Unicode.toFullStop(zh, pos)));
        assertEquals("a\\\"b\\\\c\\n", StringUtils.escape("a\"b\\c\n"));
    }

    @Test
    public void formDataReadAndWrittenBack() {
        DataJson settings = new DataJson();
        settings.set("pref_tts", true);
        settings.set("pref_font", 14.0);
        settings.set("path", "/sdcard/x.obb");
        assertTrue(settings.getBoolean("pref_tts", false));
        // Stored as 14.0 and read back as the int 14; a missing key gives the default.
        assertEquals(14, settings.getInt("pref_font", 0));
        assertEquals(7, settings.getInt("missing", 7));
        assertEquals("/sdcard/x.obb", settings.getString("path"));

        DataFormEx form = new DataFormEx();
        FormGroup group = new FormGroup("Offline", true);
        FormField field = group.addField("pref_offline", "Offline mode", true);
        field.setClickable(false);
        form.addGroup(group, true);
        form.addGroup(new FormGroup("Offline", true), true);
        // A second group with the same name is not added.
        assertEquals(1, form.getGroups().size());
        assertNull(form.getField("pref_offline"));
        // Form data is created only if none exists yet; the false written there then wins over the
        // default true.
        if (form.getFormData() == null) form.createFormData().set("pref_offline", false);
        assertFalse(form.getFormData().getBoolean("pref_offline", true));
    }

    @Test
    public void httpGetThroughHostSetting() throws Exception {
        // Port 0 lets the system pick a free port; the handler echoes method, URI and body, and
        // answers 304 without a body whenever If-Modified-Since arrives.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String reply = ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + new String(IO.inputStreamToBytes(ex.getRequestBody()), StandardCharsets.UTF_8);
            boolean notModified = ex.getRequestHeaders().getFirst("If-Modified-Since") != null;
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(notModified ? 304 : 200, notModified ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (!notModified) out.write(body);
            }
        });
        server.start();
        String old = System.getProperty(HttpConnection.HOST_PROPERTY);
        System.setProperty(HttpConnection.HOST_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
        try {
            HttpConnection http = new HttpConnection();
            // The request reaches the local server with the original host as the first path
            // segment; the empty body leaves a trailing space.
            assertEquals("GET /en.wikipedia.org/w/api.php?action=query ",
                    http.get("https://en.wikipedia.org/w/api.php?action=query"));
            // Passing a time adds If-Modified-Since, and the 304 reply makes get return null.
            assertNull(http.get("https://en.wikipedia.org/feed", System.currentTimeMillis()));
        } finally {
            if (old == null) System.clearProperty(HttpConnection.HOST_PROPERTY);
            else System.setProperty(HttpConnection.HOST_PROPERTY, old);
            server.stop(0);
        }
    }
}
