/*
 * Declares a public class with no fields or methods, so it carries no behaviour of its own.
 */
package au.com.dalvetra.antelope;

public class ByteArrayKMP {
}
