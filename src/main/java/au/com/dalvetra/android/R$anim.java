/*
 * Holds a single int constant naming the animation resource called rail.
 */
package au.com.dalvetra.android;

public final class R$anim
{
	public static final int rail = 2130772019;


}
