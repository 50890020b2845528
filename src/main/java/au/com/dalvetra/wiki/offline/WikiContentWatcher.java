/*
 * Declares no members, so implementing it adds only the type itself.
 */
package au.com.dalvetra.wiki.offline;

public interface WikiContentWatcher {
	
}
