/*
 * Gives static access to the native ANT_error_code value by passing the call to AntelopeJNI.
 */
package au.com.dalvetra.antelope.jni;

public class Antelope {
  public static int getANT_error_code() {
    return AntelopeJNI.ANT_error_code_get();
  }
}
