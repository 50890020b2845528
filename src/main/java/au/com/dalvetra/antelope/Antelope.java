package au.com.dalvetra.antelope;

import android.util.Log;

import au.com.dalvetra.antelope.jni.ATIRE_API_result;
import au.com.dalvetra.antelope.jni.ATIRE_API_server;

import java.util.ArrayList;
import java.util.List;

/**
 * One native search engine over one index, set up from an option string such as
 * "-findex:v5 /path/enwiki1.idx". Subclasses choose the type of the hits through the two
 * createNewSearchResult factories.
 */
public abstract class Antelope<T extends AntelopeDoc> {

    private static final String LOG_TAG = "Antelope";

    /**
     * Loaded as System.loadLibrary("antelope"), i.e. libantelope.so.
     */
    public static final String LIBRARY_NAME = "antelope";

    /**
     * Engine error codes: 200 is success, 503 means no engine could be created.
     */
    public static final int CODE_OK = 200;

    public static final int CODE_UNAVAILABLE = 503;

    /**
     * list_term modes: documents whose title starts with the query, or whose title is the query.
     */
    private static final int LIST_PREFIX = 0;

    private static final int LIST_EXACT = 1;

    private static final int MAX_LISTED = 50;

    private static boolean libraryLoaded;

    private final String options;

    private ATIRE_API_server server;

    private boolean online;

    private int statusCode = CODE_UNAVAILABLE;

    private int errorCode = CODE_UNAVAILABLE;

    public Antelope(String options) {
        this.options = options;
    }

    /**
     * Without the library the engines report CODE_UNAVAILABLE and find nothing.
     */
    public static synchronized void loadNativeLibrary() {
        if (libraryLoaded)
            return;
        try {
            System.loadLibrary(LIBRARY_NAME);
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "native search library not found", e);
        }
    }

    protected abstract T createNewSearchResult(long docid, String title, int rank);

    protected abstract T createNewSearchResult(long docid, String title, int rank, String document_name,
            String snippet, float rsv);

    /**
     * Creates the engine and opens its index; getStatusCode() is 0 on success, else the error code.
     */
    public synchronized void initializeServer() {
        if (!libraryLoaded)
            return;
        server = new ATIRE_API_server();
        server.set_params(options);
        server.initialize();
        updateErrorCode();
        statusCode = errorCode == CODE_OK ? 0 : errorCode;
    }

    public synchronized void start() {
        if (server == null)
            return;
        server.start();
        online = statusCode == 0;
    }

    public synchronized void stop() {
        if (server != null)
            server.finish();
        online = false;
    }

    public boolean isServerOnline() {
        return online;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public synchronized void sendCommand(String command) {
        if (server == null)
            return;
        server.insert_command(command);
        server.process_command();
        updateErrorCode();
        if (".quit".equals(command))
            online = false;
    }

    /**
     * Ranked search: up to pageSize hits starting at position fromDoc.
     */
    public synchronized AntelopeSearchResult<T> search(String query, int fromDoc, int pageSize) {
        AntelopeSearchResult<T> result = new AntelopeSearchResult<T>();
        if (!ensureOnline())
            return result;
        server.search(query);
        server.goto_result(fromDoc);
        for (int i = 0; i < pageSize; i++) {
            ATIRE_API_result r = server.get_result();
            if (r == null)
                break;
            result.getList().add(createNewSearchResult(r.getDocid(), r.getTitle(), r.getRank(),
                    r.getDocument_name(), r.getSnippet(), r.getRsv()));
            r.delete();
            server.next_result();
        }
        updateErrorCode();
        return result;
    }

    /**
     * Documents whose title starts with the query (suggestions).
     */
    public List<T> listTerm(String query) {
        return list(query, LIST_PREFIX);
    }

    /**
     * Documents whose title is the query, ignoring case.
     */
    public List<T> listTitle(String query) {
        return list(query, LIST_EXACT);
    }

    private synchronized List<T> list(String query, int mode) {
        List<T> list = new ArrayList<T>();
        if (!ensureOnline())
            return list;
        ATIRE_API_result r = server.list_term(query, mode);
        while (r != null && list.size() < MAX_LISTED) {
            list.add(createNewSearchResult(r.getDocid(), r.getTitle(), r.getRank()));
            r.delete();
            r = server.next_term();
        }
        if (r != null)
            r.delete();
        updateErrorCode();
        return list;
    }

    /**
     * The stored text of a document of this index, or null.
     */
    public synchronized String getDocument(int docid) {
        if (!ensureOnline())
            return null;
        String document = server.get_document(docid);
        updateErrorCode();
        return document;
    }

    /**
     * A stopped engine whose index opened is started again by the next request.
     */
    private boolean ensureOnline() {
        if (!online)
            start();
        return online;
    }

    private void updateErrorCode() {
        errorCode = au.com.dalvetra.antelope.jni.Antelope.getANT_error_code();
    }
}
