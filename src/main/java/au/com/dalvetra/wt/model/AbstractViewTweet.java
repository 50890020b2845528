/*
 * Empty subclass giving the model package its own Wiki2Tweet type.
 */
package au.com.dalvetra.wt.model;

import au.com.dalvetra.wt.web.Wiki2Tweet;

public class AbstractViewTweet extends Wiki2Tweet {
}
