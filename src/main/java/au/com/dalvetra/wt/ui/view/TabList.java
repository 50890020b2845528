/*
 * Declares an empty class with no fields or methods.
 */
package au.com.dalvetra.wt.ui.view;

public class TabList {
	
}
