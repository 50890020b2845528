/*
 * Empty class with no fields or methods.
 */
package au.com.dalvetra.wt.model;

public class ArticleJson {
}
