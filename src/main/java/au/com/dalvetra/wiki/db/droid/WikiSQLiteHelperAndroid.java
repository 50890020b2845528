/*
 * Gives read access on Android to a prebuilt SQLite article database, stored either at a given
 * file path or in the app's private database store. onOpen must run before any query. It chooses
 * how to open the file from the access mode and stores the handle in a single database field,
 * which every query method then uses. onClose releases it. Queries return cursors over articles,
 * id ranges, titles, redirect flags and math equations, and cursorToArticle turns a row into a
 * WikiArticle using a column layout chosen by WikiDataSource's static version and dataType. The
 * create, insert and update hooks do nothing, so the schema and data must already exist.
 */
package au.com.dalvetra.wiki.db.droid;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;
import android.text.TextUtils;

import au.com.dalvetra.wiki.wiki.WikiArticle;
import au.com.dalvetra.wikisqlite.R;

import java.io.File;
import java.util.Collections;

/**
 * SQLite based WikiDBHelper for Android
 * 
 */
public class WikiSQLiteHelperAndroid extends SQLiteOpenHelper implements WikiDBHelper {
	private static final String LOG_TAG = "WikiSQLiteHelper";

	private static final String DATABASE_NAME = "wikipedia.db";

	/**
	 * Directory of the database file; null or empty means the bare file name is used as the path.
	 */
	private String dbPath;
	private String dbFile;

	private SQLiteDatabase database;
	/**
	 * Guards against opening twice: onOpen does nothing while it is true, and onClose only closes
	 * while it is true.
	 */
	private boolean databaseOpened;

	/**
	 * Decides whether title lookups query a separate titles table; getWikiArticleTitleCursor
	 * returns null when it is false.
	 */
	private boolean hasTitleTable;

	public WikiSQLiteHelperAndroid(Context context) {
		this(context, null, DATABASE_NAME);
	}

	public WikiSQLiteHelperAndroid(Context context, String dbPath) {
		this(context, dbPath, DATABASE_NAME);
	}

	public WikiSQLiteHelperAndroid(Context context, String dbPath, String dbFile) {
		// The schema version comes from a resource, and onCreate and onUpgrade are empty, so
		// raising it changes no tables.
		super(context, dbFile, null, context.getResources().getInteger(R.integer.database_version));
		this.dbPath = dbPath;
		this.dbFile = dbFile;

		this.database = null;
		this.databaseOpened = false;

		init(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public WikiSQLiteHelperAndroid(Context context, String dbPath, String dbFile, SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, dbFile, factory, version, errorHandler);
		this.dbPath = dbPath;
		this.dbFile = dbFile;

		this.database = null;
		this.databaseOpened = false;

		init(context);
	}

	private void init(Context context) {
		setHasTitleTable(context.getResources().getBoolean(R.bool.has_title_table));
	}

	@Override
	public boolean hasTitleTable() {
		return hasTitleTable;
	}

	@Override
	public void setHasTitleTable(boolean hasTitleTable) {
		this.hasTitleTable = hasTitleTable;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// do nothing
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// do nothing
	}

	@Override
	public void onOpen(int accessMode) {
		// For example, dbPath "/data/wiki" and dbFile "wikipedia.db" give
		// "/data/wiki/wikipedia.db", while a null or empty dbPath gives just "wikipedia.db".
		String dbFilePath = (((this.dbPath != null && this.dbPath.length() > 0) ? this.dbPath + File.separator : "")
				+ this.dbFile);

		if (!this.databaseOpened) {

			boolean opened = true;
			try {
				// check accessMode to see if it is read only
				if (accessMode == DATABASE_SOURCE_N_MODE_ANDROID_EXTERNAL_READONLY) {
					// The two flags are separate bits, so adding them gives the same value as
					// OR-ing them.
					this.database = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS
							+ SQLiteDatabase.OPEN_READONLY);
				} else if (accessMode == DATABASE_SOURCE_N_MODE_ANDROID_EXTERNAL_WRITEABLE) {
					// Creates the file at dbFilePath if it does not exist.
					this.database = SQLiteDatabase.openOrCreateDatabase(new File(dbFilePath), null);
				} else if (accessMode == DATABASE_SOURCE_N_MODE_ANDROID_PRIVATE_WRITEABLE) {
					// The private modes ignore dbPath and open the file by dbFile name through the
					// SQLiteOpenHelper base class.
					this.database = this.getWritableDatabase();
				} else {
					this.database = this.getReadableDatabase();
				}
			} catch (Exception e) {
				// An open failure is thrown on to the caller. databaseOpened stays false, and the
				// next call tries again.
				opened = false;
				throw new SQLException("can't open " + dbFilePath, e);
			}

			this.databaseOpened = opened;
		}
	}

	@Override
	public void onConnection(String dbPath) {
		// do nothing
	}

	@Override
	public void onClose() {
		if (this.databaseOpened) {
			// Resetting the flag lets a later onOpen open the database again, possibly in a
			// different mode.
			database.close();
			this.databaseOpened = false;
		}
	}

	@Override
	public void createWikiArticleTable() {
		// do nothing
	}

	@Override
	public void insertArticle(WikiArticle article) throws SQLException {

		// do nothing

	}

	@Override
	public void insertTitle(WikiArticle article) throws SQLException {

		// do nothing

	}

	@Override
	public void updateArticleAbstract(WikiArticle article) throws SQLException {
		// do nothing
	}

	@Override
	public void updateArticleArticle(WikiArticle article) throws SQLException {
		// do nothing
	}

	@Override
	public WikiArticle getWikiArticle(Cursor cursor) {

		WikiArticle article = null;

		try {
			// Only the first row is converted. An exception during conversion is swallowed,
			// leaving the result null, and the cursor is closed in every case, so callers must not
			// reuse it.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				article = cursorToArticle(cursor);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			// do nothing
		}

		cursor.close();

		return article;

	}

	@Override
	public WikiArticle getWikiArticle(String parentKeyDB, long id, int datatype) {
		WikiArticle wikiArticle = null;
		Cursor cursor = getWikiArticleCursor(parentKeyDB, id);

		if (cursor != null) {
			wikiArticle = getWikiArticle(cursor);
			cursor.close();
			if (wikiArticle != null) {
				// The id passed in replaces the id read from column 0.
				wikiArticle.setId(id);
			}
		}

		return wikiArticle;
	}

	@Override
	public WikiArticle getWikiArticle(long id) {
		// Looks up the article in the "main" database.
		return getWikiArticle("main", id, 4);
	}

	/**
	 * Create a new WikiArticle object with the data from a <code>Cursor</code>
	 * 
	 * @param cursor
	 *            The <code>Cursor</code> containing the article data
	 * @return the article
	 */
	public static WikiArticle cursorToArticle(Cursor cursor) {

		WikiArticle wikiArticle = new WikiArticle(WikiArticle.defaultMode);

		// Column 0 is always the row id. The remaining columns depend on the database version:
		// version 1 has the title at 2, the abstract at 3 and the article at 4. Later versions
		// have an article id at 1 and one blob at 2.
		wikiArticle.setId(cursor.getLong(0));

		if (WikiDataSource.version == DATABASE_VERSION_1) {

			wikiArticle.setTitle(cursor.getString(2).trim());
			wikiArticle.setAbstract(cursor.getBlob(3));
			wikiArticle.setArticle(cursor.getBlob(4));

		} else {

			wikiArticle.setArticleId(cursor.getInt(1));

			// With dataType 1 the blob at column 2 is the abstract; any other dataType treats it
			// as the full article.
			if (WikiDataSource.dataType != 1) {
				wikiArticle.setArticle(cursor.getBlob(2));
			} else {
				wikiArticle.setAbstract(cursor.getBlob(2));
			}

			if (WikiDataSource.version >= DATABASE_VERSION_2) {
				// Only a stored 1 marks a redirect; any other value gives false.
				wikiArticle.setRedirect((cursor.getInt(3) == 1));
			}
		}

		return wikiArticle;
	}

	@Override
	public void attacheDatabase(String path, String dbName) {
		// The file name is bound as a parameter, but the alias is concatenated into the SQL, so
		// dbName must be a plain identifier.
		database.execSQL("attach ? as " + dbName, new Object[] { path });
	}

	@Override
	public int getMinId(String database) {
		// The parameter, which shadows the field, only chooses the table name; the query runs on
		// the field this.database.
		Cursor cursor = this.database.rawQuery("SELECT MIN(id) FROM " + WikiCommon.getDatabaseTableName(
				database,
				"articles"), null);
		if (cursor != null) {
			// Stays -1 when the cursor has no first row.
			int min_id = -1;
			if (cursor.moveToFirst()) {
				min_id = cursor.getInt(0);
				cursor.moveToNext();
			}
			cursor.close();
			return min_id;
		}
		return -1;
	}

	@Override
	public int getMaxId(String database) {
		Cursor cursor = getMaxIdCursor(database);
		if (cursor != null) {
			int max_id = -1;
			if (cursor.moveToFirst()) {
				max_id = cursor.getInt(0);
				cursor.moveToNext();
			}
			cursor.close();
			return max_id;
		}
		return -1;
	}
	
	public Cursor getMaxIdCursor(String database) {

		return this.database.rawQuery("SELECT MAX(id) FROM " + WikiCommon.getDatabaseTableName(
				database,
				"articles"), null);
	}

	@Override
	public Cursor getWikiArticleCursor(String parentKeyDB, long id) {
		return database.query(WikiCommon.getDatabaseTableName(parentKeyDB, "articles"), null, "id="
				+ String.valueOf(id), null, null, null, null);
	}

	@Override
	public Cursor getWikiArticleNumberCursor(String parentKeyDB) {

		// Returns the MAX(id) cursor rather than a row count.
		return getMaxIdCursor(parentKeyDB);
	}

	@Override
	public Cursor getMathEquationCursor(String equation) {

		// The first three characters are matched as their numeric char codes and the rest as text.
		// For example, "xyz12" gives a=120, b=121, c=122 and d="12". Input shorter than three
		// characters throws StringIndexOutOfBoundsException.
		int a = equation.charAt(0);
		int b = equation.charAt(1);
		int c = equation.charAt(2);
		String d = equation.substring(3);

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String table_name = "math";
		qb.setTables(table_name);

		String[] where_args = { Integer.toString(a), Integer.toString(b), Integer.toString(c), d };

		return qb.query(database, TableMath.SQL_QUERY_EQUATION_PROJECTION_CONTENT, " a=? and b=? and c=? and d=?",
				where_args, null, null, null);

	}

	@Override
	public Cursor getDocumentTitleCursorById(String parentKeyDB, String ids) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String table_name = WikiCommon.getDatabaseTableName(parentKeyDB, "articles");
		qb.setTables(table_name);

		// Each of the comma-separated ids is bound as its own parameter.
		String[] where_args = ids.split("\\s*,\\s*");

		// For example, "3, 5,7" splits into three ids and gives "id in (?,?,?)".
		return qb.query(database, new String[] { "id",
				"title" }, " id in (" + TextUtils.join(",", Collections.nCopies(where_args.length, "?")) + ") ", where_args, null, null, null);
	}

	@Override
	public Cursor getIfRedirectCursor(String parentKeyDB, long id) {
		//@formatter:off
		return database.query(WikiCommon.getDatabaseTableName(parentKeyDB, "articles"), null, "id=" + String.valueOf(id) + 
				" and " + "redirect" + "=1",
			null, null, null, null);
		//@formatter:on 
	}

	@Override
	public boolean isRedirectArticle(String parentKeyDB, long id) {
		Cursor cursor = getIfRedirectCursor(parentKeyDB, id);

		boolean isRedirect = false;

		if (cursor != null) {
			// A row exists only when the id is found and its redirect column equals 1.
			isRedirect = cursor.getCount() > 0;

			cursor.close();
		}

		return isRedirect;
	}

	public Cursor getWikiArticleTitleCursor(long id) {
		if (hasTitleTable()) {
			// Always looks in the "main" database, whatever database the articles come from.
			String sql = "SELECT title FROM " + WikiCommon.getDatabaseTableName(
					"main",
					"titles")
					+ " where id=" + id;

			return database.rawQuery(sql, null);
		}

		return null;
	}

	@Override
	public String getWikiArticleTitle(long id) {
		Cursor cursor = getWikiArticleTitleCursor(id);

		String title = null;

		if (cursor != null) {
			// Returns null when there is no title table or no row for the id.
			if (cursor.moveToFirst()) {
				title = cursor.getString(0);
				cursor.moveToNext();
			}

			cursor.close();
		}
		return title;
	}

	/**
	 * A ContextWrapper whose openOrCreateDatabase places files under the outer helper's dbPath
	 * instead of the default database location. It creates the directory first if it is missing;
	 * mkdirs' result is not checked.
	 */
	public class WikiSQLiteHelperContext extends ContextWrapper {

		public WikiSQLiteHelperContext(Context base) {
			super(base);
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
			if (dbPath != null) {
				File dbDirectory = new File(dbPath);
				if (!dbDirectory.exists()) {
					dbDirectory.mkdirs();

				}
			}

			// For example, dbPath "/data/wiki" and name "wikipedia.db" open
			// "/data/wiki/wikipedia.db", creating the file if needed.
			return SQLiteDatabase.openDatabase(
					(dbPath != null ? dbPath + "/" + name : name),
					null,
					SQLiteDatabase.CREATE_IF_NECESSARY);
		}
	}

}
