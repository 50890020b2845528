/*
 * Plain holder pairing a base URL with an array of OfflineDataItems; it has getters and setters
 * only.
 */
package au.com.dalvetra.wt.model;

public class OfflineData {
    private String baseurl;
    private OfflineDataItems[] items;

    public String getBaseurl() {
        return baseurl;
    }

    public void setBaseurl(String baseurl) {
        this.baseurl = baseurl;
    }

    public OfflineDataItems[] getItems() {
        return items;
    }

    public void setItems(OfflineDataItems[] items) {
        this.items = items;
    }
}
