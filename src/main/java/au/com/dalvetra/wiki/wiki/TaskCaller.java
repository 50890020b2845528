package au.com.dalvetra.wiki.wiki;

/**
 * Callbacks of the background wiki tasks.
 */
public interface TaskCaller {

    void onPreStarting();

    void onProgressChanged(int progress);

    void onFinished();

    void onError();

    void onResourceAvailable();
}
