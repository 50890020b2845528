/*
 * Receives a parse's outcome: the finished page or an error message.
 */
package au.com.dalvetra.wiki.wiki;

/**
 * Callbacks of ArticleParsingThread.
 */
public interface ArticleParsingInterface {

    void onFinishParsing(WikiPage page);

    void onParsingError(String message);
}
