/*
 * Describes one language's set of downloadable items: counts, a language code, an optional base
 * URL and suffix, the item list, and package names fixed at construction. toURL builds an item's
 * download address from these fields.
 */
package au.com.dalvetra.wt.model;

public class OfflineDataItems {
    private int avail;
    private int total;
    private int each;
    private String lang;
    private String baseUrl;
    private OfflineDataItem[] list;
    private int installed;
    private String suffix;
    private String[] packageNames;

    /**
     * total starts at -1 and installed at 0; avail and each keep Java's default 0.
     */
    public OfflineDataItems(String[] packageNames) {
        installed = 0;
        total = -1;
        this.packageNames = packageNames;
    }

    public int getAvail() {
        return avail;
    }

    public void setAvail(int avail) {
        this.avail = avail;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getEach() {
        return each;
    }

    public void setEach(int each) {
        this.each = each;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public OfflineDataItem[] getList() {
        return list;
    }

    public void setList(OfflineDataItem[] list) {
        this.list = list;
    }

    public int getInstalled() {
        return installed;
    }

    public void setInstalled(int installed) {
        this.installed = installed;
    }

    public String[] getPackageNames() {
        return packageNames;
    }

    public String toURL(int index) {
        // With lang "en", index 3 and no suffix the path is /enwiki/enwiki3.idx; a non-null suffix
        // is appended as given in place of .idx.
        String path = "/" + lang + "wiki/" + lang + "wiki" + index + (this.suffix == null ? ".idx" : this.suffix);
        // A null or empty baseUrl falls back to the built-in host; otherwise baseUrl is joined to
        // the path unchanged.
        if (baseUrl == null || baseUrl.length() == 0) {
            return "https://downloads.example/download" + path;
        }
        else {
            return baseUrl + path;
        }
    }
}
