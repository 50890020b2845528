/*
 * Prefixes a table with a database alias, so WIKI1 and articles give WIKI1.articles; a null or
 * empty alias leaves the name bare.
 */
package au.com.dalvetra.wiki.db.droid;

public class WikiCommon
{
    public static String getDatabaseTableName(String dbName, String tableName)
    {
        return (dbName != null && dbName.length() > 0) ? (dbName + "." + tableName) : tableName;
    }
}
