package au.com.dalvetra.services.sn.twitter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a status that fits Twitter's limit. Twitter counts every link as a t.co link of
 * URL_LENGTH characters, whatever its own length; the "...OrNot" methods add text only if it
 * still fits.
 */
public class Tweet {

    public static final int MAX_LENGTH = 280;
    public static final int URL_LENGTH = 23;

    private static final Pattern URL = Pattern.compile("https?://\\S+");

    protected StringBuilder buffer = new StringBuilder();
    private int maxLength = MAX_LENGTH;
    private String hashtag;

    /**
     * The length as Twitter counts it.
     */
    public int length() {
        int length = buffer.length();
        Matcher m = URL.matcher(buffer);
        while (m.find())
            length += URL_LENGTH - (m.end() - m.start());
        return length;
    }

    private boolean fits(int more) {
        return length() + more <= maxLength;
    }

    private String separator() {
        int n = buffer.length();
        return n == 0 || Character.isWhitespace(buffer.charAt(n - 1)) ? "" : " ";
    }

    /**
     * Puts text and separator in front if both fit.
     */
    public boolean insertOrNot(String text, String separator) {
        if (text == null || !fits(text.length() + separator.length()))
            return false;
        buffer.insert(0, text + separator);
        return true;
    }

    /**
     * Appends text, after a space, if it fits.
     */
    public boolean appendOrNot(String text) {
        if (text == null || text.isEmpty())
            return false;
        String s = separator() + text;
        if (!fits(s.length()))
            return false;
        buffer.append(s);
        return true;
    }

    /**
     * Appends a link (after a space if spaced). If it does not fit, the text before it is cut and
     * ends with an ellipsis, but its first keep characters stay.
     */
    public void appendUrl(String url, boolean spaced, int keep) {
        String space = spaced ? separator() : "";
        int over = length() + space.length() + URL_LENGTH - maxLength;
        if (over > 0) {
            space = spaced ? " " : "";
            int cut = length() + 1 + space.length() + URL_LENGTH - maxLength;
            buffer.setLength(Math.max(Math.min(keep, buffer.length()), buffer.length() - cut));
            buffer.append('\u2026');
        }
        buffer.append(space).append(url);
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    /**
     * The hashtag with its "#" and without spaces, or "" when there is none.
     */
    public String getHashtags() {
        if (hashtag == null)
            return "";
        String tag = hashtag.replaceAll("[\\s#]", "");
        return tag.isEmpty() ? "" : "#" + tag;
    }

    /**
     * Lowers the limit by margin (Twitter found the status too long) and cuts the status to it:
     * what follows the last link (the hashtags) goes first, then the end of the text before the
     * first link.
     */
    public void shrinkToFit(int margin) {
        maxLength -= margin;
        Matcher m = URL.matcher(buffer);
        int lastEnd = -1;
        while (m.find())
            lastEnd = m.end();
        if (length() > maxLength && lastEnd >= 0)
            buffer.setLength(lastEnd);
        int over = length() - maxLength;
        if (over <= 0)
            return;
        m = URL.matcher(buffer);
        int head = m.find() ? m.start() : buffer.length();
        String text = buffer.substring(0, head).trim();
        int keep = Math.max(0, text.length() - over - 1);
        buffer.replace(0, head, keep > 0 ? text.substring(0, keep) + "\u2026 " : "");
    }

    @Override
    public String toString() {
        return buffer.toString().trim();
    }
}
