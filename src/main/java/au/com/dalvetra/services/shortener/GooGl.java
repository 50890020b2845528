package au.com.dalvetra.services.shortener;

public class GooGl {

    /**
     * Google shut down the goo.gl URL Shortener API (urlshortener v1) in 2019, so there is no
     * service left to ask and no short URL to give.
     *
     * @return always null, the "failed" answer; callers keep the long URL
     */
    public static String getShortenedUrl(String longUrl) {
        return null;
    }
}
