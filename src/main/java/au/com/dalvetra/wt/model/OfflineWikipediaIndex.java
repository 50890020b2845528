/*
 * Holds the settings of an offline index: an atire version, the OfflineDataItems it belongs to,
 * the index file paths and an id base.
 */
package au.com.dalvetra.wt.model;

// only for storing data
public class OfflineWikipediaIndex {

    private int atireVersion;
    private OfflineDataItems items;
    private String[] indexFiles;
    private int idBase;

    public OfflineWikipediaIndex() {
        // Version 5 stays until setAtireVersion is called.
        atireVersion = 5;
        idBase = 1; // default to 1
    }

    public int getAtireVersion() {
        return atireVersion;
    }

    public void setAtireVersion(int atireVersion) {
        this.atireVersion = atireVersion;
    }

    /**
     * The items field is exposed under the names setOfflineData and getOfflineData.
     */
    public void setOfflineData(OfflineDataItems items) {
        this.items = items;
    }

    public OfflineDataItems getOfflineData() {
        return items;
    }

    public String[] getIndexFiles() {
        return indexFiles;
    }

    public void setIndexFiles(String[] indexFiles) {
        this.indexFiles = indexFiles;
    }

    public int getIdBase() {
        return idBase;
    }

    public void setIdBase(int idBase) {
        this.idBase = idBase;
    }
}
