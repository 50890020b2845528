/*
 * Int constants naming views; as static final ints they are compile-time constants, so classes
 * that read them embed the values and need rebuilding if any value changes.
 */
package au.com.dalvetra.android;

public final class R$id
{
	public static final int acknowledge_view = 2131296311;
	public static final int info_acknowledgement = 2131296596;
	/**
	 * The itl_ entries give an image view and an image button each its own container ID, plus an
	 * alternate image ID.
	 */
	public static final int itl_image_alt = 2131296608;
	public static final int itl_image_button = 2131296609;
	public static final int itl_image_button_container = 2131296610;
	public static final int itl_image_view = 2131296611;
	public static final int itl_image_view_container = 2131296612;
	public static final int list_view = 2131296641;
	public static final int menuItemAbout = 2131296676;
	public static final int quickaction_tracks = 2131296838;
	/**
	 * Four IDs for the seek-bar preference: the bar, its value, and units on each side.
	 */
	public static final int seekBarPrefSeekBar = 2131296884;
	public static final int seekBarPrefUnitsLeft = 2131296885;
	public static final int seekBarPrefUnitsRight = 2131296886;
	public static final int seekBarPrefValue = 2131296887;
	public static final int tv_acknowledgement_title = 2131296998;


}
