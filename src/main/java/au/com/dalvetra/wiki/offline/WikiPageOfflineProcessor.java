/*
 * Rewrites article HTML for offline display and builds search-result snippets. process first hands
 * each math image URL to the controller when math images are stored, then swaps the configured URL
 * prefix for the local one. Both prefixes are static and set through the setters, so all instances
 * share them and they must be set before process runs. The static snippet helpers find where query
 * words cluster in a text, or parse article JSON for its abstract, and pass the result through
 * TextUtils.ellipsize with snippetSize.
 */
package au.com.dalvetra.wiki.offline;

import android.annotation.SuppressLint;
import android.util.Log;

import au.com.dalvetra.lang.Unicode;
import au.com.dalvetra.utils.TextUtils;
import au.com.dalvetra.wiki.db.droid.WikiDataSource;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wiki.wiki.WikiPageProcessor;
import au.com.dalvetra.wiki.wiki.WikiParser;
import au.com.dalvetra.wt.Controller;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WikiPageOfflineProcessor implements WikiPageProcessor {

	private final static String LOG_TAG = "WikiPageOfflineProcessor";
	
	public static String MATH_IMAGE_PATTERN_FROM = "http://localhost/math-all";
	public static String MATH_IMAGE_PATTERN_TO = "file://";
	
	public static int snippetSize = 70;
	
	private Controller controller;
	
	private static String mathImagePatternFrom;
	private static String mathImagePatternTo;
	
	public static void setMathImagePatternFrom(String mathImagePatternFrom) {
		WikiPageOfflineProcessor.mathImagePatternFrom = mathImagePatternFrom;
	}

	public static void setMathImagePatternTo(String mathImagePatternTo) {
		WikiPageOfflineProcessor.mathImagePatternTo = mathImagePatternTo;
	}

	public static String getMathImagePatternFrom() {
		return mathImagePatternFrom;
	}
	
	public static String getMathImagePatternTo() {
		return mathImagePatternTo;
	}
	
	public WikiPageOfflineProcessor(Controller controller) {
		this.controller = controller;
	}
	
	@Override
	public String process(String name, String source) {
        String replaceTo;
		
		if(controller.hasMathImageStored()) {
			// The prefix is used as a regular expression; the lazy match runs from it to the next
			// double quote, for example up to the end of a src attribute.
			Pattern matchingPattern = Pattern.compile(mathImagePatternFrom + "/.*?\"");
			Matcher matcher = matchingPattern.matcher(source);
			
			while(matcher.find()) {
				// The closing quote is dropped, and the prefix length is passed so the controller
				// can split off the part after it.
				replaceTo = source.substring(matcher.start(), matcher.end() - 1); // strip the quote
				controller.processMathUrl(name, replaceTo, mathImagePatternFrom.length());
			}
        }
		
		Pattern pattern = Pattern.compile(mathImagePatternFrom);
        Matcher m = pattern.matcher(source);
        replaceTo = mathImagePatternTo;
        // replaceAll treats $ and backslash in the target prefix as special characters.
        return m.replaceAll(replaceTo);
	}

    /**
     * position[0]: the beginning of the snippet
     * position[1], position[2]: the position of words
     *
     * @param content
     * @param searchWords
     * @param snippetSize
     * @return
     */
    public static int[] getSnippetPosition(String content, String[] searchWords, int snippetSize) {
        int searchNum = searchWords.length;
        String mainWord = searchWords[0];

        // Only the first three query words are considered.
        int wordTobeFound = Math.min(searchWords.length, 3); // we just search for at most three words
        int[] position = {
                0, -1, -1
        };
        // position[0] starts at the first occurrence of the first word, or 0 when it is absent.
        int pos = content.indexOf(mainWord, 0);
        if (pos > -1) {
            position[0] = pos;
        } else {
            position[0] = 0;
        }
        // When the first word sits at index 0 or is absent, this loop is skipped and only
        // position[0] is set.
        while (pos > 0) {
            for (int i = 1; i < wordTobeFound; ++i) {
                String word = searchWords[i];
                int p2 = content.indexOf(word);
                while (p2 > -1) {
                    if (position[i] == -1) {
                        position[i] = p2;
                    }
                    // A later occurrence counts when it lies within snippetSize of position[0],
                    // and for the third word also of position[1]; with words at 5 and 40 and a
                    // size of 70 this gives {5, 40, -1}.
                    if (i == 1 && Math.abs(p2 - position[0]) <= snippetSize || i > 1
                            && Math.abs(p2 - position[0]) <= snippetSize
                            && Math.abs(p2 - position[1]) <= snippetSize) {
                        if (pos != position[0]) {
                            position[0] = pos;
                        }
                        break;
                    }
                    p2 = content.indexOf(word, p2 + 1);
                }
            }

            pos = content.indexOf(mainWord, pos + 1);
        }

        return position;
    }
    
    public static String getSnippet(String query, String text) {
        // Words are split on single spaces, so query must hold at least one word and the first is
        // the anchor.
        String[] searchWords = query.split(" ");
        int[] pos = getSnippetPosition(text, searchWords, snippetSize);
        int selPos = pos[0];
        return TextUtils.ellipsize(
                text.substring(Unicode.backToBeginning(text, selPos),
                        Unicode.toFullStop(text, selPos)), snippetSize);
    }
    
    @SuppressLint("LongLogTag")
	public static String getAbstractAsSnippet(String title, String text) {
    	WikiPage page = new WikiPage();
    	page.setText(text);

    	// Only with data type 2 is the text parsed as article JSON and replaced by its abstract; a
    	// parse failure is logged and the abstract is still loaded.
    	if(WikiDataSource.dataType == 2) {
    		page.setHasFullText(true);
    		
    		try {
    			WikiParser.parseJsonArticleText(text, page, 2);
    		} catch(Exception e) {
    			Log.e(LOG_TAG, "failed to parse article json", e);
    		}
    		
    		page.loadAbstract();
    		text = page.getAbstract();
    	}
    	
		return TextUtils.ellipsize(text, snippetSize);
	}
    
    @Override
    public void processUrl(String url) {
    }

}
