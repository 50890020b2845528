package au.com.dalvetra.wiki.wiki;

/**
 * Whether a full article is being loaded.
 */
public class LoadingState {

    private volatile boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
