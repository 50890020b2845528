package au.com.dalvetra.wt.model;

public class OfflineDataDownloaded {
}
