/*
 * Int constants naming styles: six pop-down and pop-up menu animations, anchored left, center or
 * right, plus an alert dialog theme.
 */
package au.com.dalvetra.android;

public final class R$style
{
	public static final int Animations_PopDownMenu_Center = 2131886090;
	public static final int Animations_PopDownMenu_Left = 2131886091;
	public static final int Animations_PopDownMenu_Right = 2131886092;
	public static final int Animations_PopUpMenu_Center = 2131886094;
	public static final int Animations_PopUpMenu_Left = 2131886095;
	public static final int Animations_PopUpMenu_Right = 2131886096;
	public static final int Theme_AppCompat_Light_Dialog_Alert = 2131886691;


}
