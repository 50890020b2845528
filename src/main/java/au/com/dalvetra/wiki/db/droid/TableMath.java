/*
 * Holds the SQL text for a math table whose rows are keyed by the three integer columns a, b and
 * c. Each row also carries a text column d and a blob stored under the column name content. SCHEMA
 * creates the table if it is absent, and the remaining constants describe a lookup of that blob.
 */
package au.com.dalvetra.wiki.db.droid;

public class TableMath{
    public static final String TABLE_NAME = "math";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_A = "a";
    public static final String COLUMN_B = "b";
    public static final String COLUMN_C = "c";
    public static final String COLUMN_D = "d";
    public static final String COLUMN_IMAGE = "content";

    public static final String SCHEMA =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    COLUMN_ID + " integer, " +
                    COLUMN_A + " integer, " +
                    COLUMN_B + " integer, " +
                    COLUMN_C + " integer, " +
                    COLUMN_D + " text, " +
                    COLUMN_IMAGE + " blob, " +
                    "PRIMARY KEY (" +
                    COLUMN_A + ", " +
                    COLUMN_B + ", " +
                    COLUMN_C + ") )";

    public static final String SQL_QUERY_EQUATION =
            "select " + COLUMN_IMAGE + " from " + TABLE_NAME;

    /**
     * Has four ? placeholders, so callers must bind exactly four values in the order a, b, c, d; d
     * is part of this filter but not of the primary key.
     */
    public static final String SQL_QUERY_EQUATION_SELECTION = " " +
            COLUMN_A + "=? and " + COLUMN_B + "=? and " + COLUMN_C + "=? and " + COLUMN_D + "=?";

    public static final String[] SQL_QUERY_EQUATION_PROJECTION_CONTENT = {
            COLUMN_IMAGE
    };

}
