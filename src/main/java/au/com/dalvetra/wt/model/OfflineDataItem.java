/*
 * Plain data holder for one numbered entry of an offline download: its index, md5 and sha1
 * strings, pack and file sizes, and a local path that stays null until set.
 */
package au.com.dalvetra.wt.model;

public class OfflineDataItem {
    private int index;
    private String md5;
    private String sha1;
    private int pack_size;
    private int file_size;
    private String localPath = null;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public int getPackSize() {
        return pack_size;
    }

    public void setPackSize(int pack_size) {
        this.pack_size = pack_size;
    }

    public int getFileSize() {
        return file_size;
    }

    public void setFileSize(int file_size) {
        this.file_size = file_size;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * Second accessor pair over the same pack_size field as getPackSize and setPackSize, so either
     * name reads and writes one value.
     */
    public int getPack_size() {
        return pack_size;
    }

    public void setPack_size(int pack_size) {
        this.pack_size = pack_size;
    }

    /**
     * Likewise shares file_size with getFileSize and setFileSize.
     */
    public int getFile_size() {
        return file_size;
    }

    public void setFile_size(int file_size) {
        this.file_size = file_size;
    }
}
