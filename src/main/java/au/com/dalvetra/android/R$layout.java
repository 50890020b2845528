/*
 * Int constants naming layout resources for list rows, headers and separators, a list view, a
 * popup, a border and a seek-bar preference.
 */
package au.com.dalvetra.android;

public final class R$layout
{
	public static final int border = 2131492917;
	public static final int image_text_list_cell = 2131493006;
	public static final int list_item_header = 2131493033;
	public static final int list_separator = 2131493035;
	public static final int list_view = 2131493036;
	public static final int popup = 2131493125;
	public static final int seek_bar_preference = 2131493162;


}
