package au.com.dalvetra;

/**
 * Build-wide debug switch.
 */
public class Debug {
    public static boolean debugging = false;
}
