/*
 * Declares an empty model class with no fields, constructors or methods.
 */
package au.com.dalvetra.wiki.offline.model;

public class OfflineDataList {
}
