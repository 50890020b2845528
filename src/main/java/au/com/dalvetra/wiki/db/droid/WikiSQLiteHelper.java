/*
 * Implements the storage contract over JDBC with the SQLite driver. onConnection opens one
 * connection with auto-commit off, so every write method commits on its own. It also keeps a
 * shared statement that onClose or close release. Extra databases are attached by alias and
 * reached through alias-qualified table names, and their id bounds are read with min/max queries.
 * Most failures are printed and swallowed, which yields null, 0 or a blank article; execute and
 * the insert and update methods throw instead.
 */
package au.com.dalvetra.wiki.db.droid;

import au.com.dalvetra.io.GZIP;
import au.com.dalvetra.wiki.wiki.WikiArticle;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/*
 * JDBC (SQLite) implementation of the wiki database interface
 */
public class WikiSQLiteHelper implements BasicWikiDBHelper
{

    static {
        // Here provide the implementation JDBC-compliant driver.
        try {
            // Loads the driver class so DriverManager can resolve jdbc:sqlite URLs. If the class
            // is missing, only the stack trace is printed, and onConnection then fails.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by onConnection, which must run before any query or write.
     */
    private Connection connection = null;

    private Statement statement = null;

    public WikiSQLiteHelper(){}

    @Override
    public void onConnection(String dbPath) { // can be file name or ":memory:" for in-memory database
        try
        {
            // create a database connection
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            // With auto-commit off, each write method below ends with an explicit commit; a write
            // that skipped it would stay uncommitted.
            connection.setAutoCommit(false);

            statement = connection.createStatement();
            statement.setQueryTimeout(30);  // set timeout to 30 sec.
        }
        catch(SQLException e)
        {
            // The failure is printed and passed on, so no later call runs without a connection.
            System.err.println(e.getMessage());
            throw new IllegalStateException("can't connect to " + dbPath, e);
        }
    }

    public void createInMemoryDatabase(){
        onConnection("");
    }

    /**
     * Creates the default articles table
     */
    public void createWikiArticleTable(){
        Statement stmt;

        try {
            stmt = connection.createStatement();
            stmt.setQueryTimeout(30);  // set timeout to 30 sec.

            // IF NOT EXISTS lets repeated calls leave an existing table alone; errors are printed,
            // not thrown.
            stmt.executeUpdate("" +
                    "CREATE TABLE IF NOT EXISTS articles (" +
                    "id integer primary key autoincrement, article_id integer" +
                    ",article blob, redirect ingeter" +
                    ")");
        }catch(SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Inserts article into DB. We need to convert (store) according to the mode.
     */
    @Override
    public void insertArticle(WikiArticle article) throws SQLException {
        PreparedStatement ps;

        // The column layout follows the static WikiArticle.version. Version 1 writes the title and
        // separate abstract and article columns. Later versions write id, article_id, the raw
        // article bytes and redirect as 1 or 0.
        if(WikiArticle.version == DATABASE_VERSION_1){
            ps = connection.prepareStatement("INSERT INTO articles (article_id, title, abstract, article) VALUES (?, ?, ?, ?)");
            ps.setInt(1, article.getArticleId());
            ps.setString(2, article.getTitle());

            byte abstractArticle[];
            byte article2Store[];

            // A non-zero mode gzip-compresses both the abstract and the article, each built from
            // getArticle(); if compression throws, the raw bytes are stored instead.
            if(article.getMode() != 0) {  // storing compressed

                try {
                    abstractArticle = GZIP.compress(article.getArticle());
                } catch (IOException e) {
                    abstractArticle = article.getArticle();
                }

                try {
                    article2Store = GZIP.compress(article.getArticle());
                } catch (IOException e) {
                    article2Store = article.getArticle();
                }

            } else {
                abstractArticle = article.getArticle();
                article2Store = article.getArticle();
            }

            ps.setBytes(3, abstractArticle);
            ps.setBytes(4, article2Store);
        }
        else{
            ps = connection.prepareStatement("INSERT INTO articles (id, article_id, article, redirect) VALUES (?, ?, ?, ?)");
            ps.setLong(1, article.getId());
            ps.setInt(2, article.getArticleId());
            ps.setBytes(3, article.getArticle());
            ps.setInt(4, article.isRedirect() ? 1 : 0);
        }

        // An SQLException from executeUpdate propagates to the caller before the commit is
        // reached.
        ps.executeUpdate();
        ps.close();
        connection.commit();
    }

    @Override
    public void insertTitle(WikiArticle article) throws SQLException {
        // The titles key is the article's articleId, not its id.
        long articleId = article.getArticleId();

        // Writes the article id and title into the titles table (see createTitleTable).
        PreparedStatement ps = connection.prepareStatement("INSERT INTO titles (id, title) VALUES (?, ?)");
        ps.setLong(1, articleId);
        ps.setString(2, article.getTitle());

        ps.executeUpdate();
        ps.close();
        connection.commit();
    }

    @Override
    public void updateArticleAbstract(WikiArticle article) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("UPDATE articles set abstract=? where article_id=?");

        byte abstractArticle[];

        // As in insertArticle, a non-zero mode stores gzip-compressed bytes. On IOException, the raw
        // bytes are used.
        if(article.getMode() != 0) {
            try {
                abstractArticle = GZIP.compress(article.getArticle());
            } catch (IOException e) {
                abstractArticle = article.getArticle();
            }
        } else {
            abstractArticle = article.getArticle();
        }

        ps.setBytes(1, abstractArticle);
        ps.setInt(2, article.getArticleId());

        ps.executeUpdate();
        ps.close();
        connection.commit();
    }

    @Override
    public void updateArticleArticle(WikiArticle article) throws SQLException {
        // Stores the bytes as given, with no compression whatever the mode.
        PreparedStatement ps = connection.prepareStatement("UPDATE articles set article=? where article_id=?");
        ps.setBytes(1, article.getArticle());
        ps.setInt(2, article.getArticleId());

        ps.executeUpdate();
        ps.close();
        connection.commit();
    }

    /**
     * Does nothing and ignores the mode; all setup happens in onConnection.
     */
    @Override
    public void onOpen(int mode) {
    }

    @Override
    public void onClose() {
        try{
            // The shared statement is closed first, then the connection.
            statement.close();

            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the title up in main.titles only, whichever database holds the article; returns null
     * when the query fails.
     */
    @Override
    public String getWikiArticleTitle(long id){
        String articleTitle = null;

        try {

            Statement statement = connection.createStatement();
            String sql = "select title from main.titles where id=" +
                    id;

            ResultSet rs = execute(sql, statement);
            articleTitle = rs.getString("title");
            rs.close();

            statement.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return articleTitle;
    }

    @Override
    public WikiArticle getWikiArticle(long id){
        return getWikiArticle("main", id, WikiArticle.version);
    }

    /**
     * Queries the articles table of the given alias. On a failing query it returns the blank
     * article created up front rather than null. The id read from the row is then overwritten with
     * the requested id.
     */
    @Override
    public WikiArticle getWikiArticle(String dbName, long id, int version){
 
        WikiArticle article = new WikiArticle();

        try {

            Statement statement = connection.createStatement();
            String sql = "select * from " + dbName +".articles where id=" +
                    id;

            ResultSet rs = execute(sql, statement);

            article.setId(rs.getInt("id"));
            article.setRedirect(rs.getInt("redirect") == 1);

            article.setArticle(rs.getBytes("article"));

            article.setArticleId(rs.getInt("article_id"));

            article.setId(id);

            rs.close();

            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return article;
    }

    /**
     * Runs a statement that returns no rows and prints any SQLException instead of throwing it;
     * attaching, table creation, copying, backup and restore rely on this.
     */
    private void executeOnly(String sql){
        try {
            Statement st = connection.createStatement();
            st.executeUpdate(sql);
            st.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * A failing query is printed and thrown on to the caller, which reads from the result directly.
     */
    private ResultSet execute(String sql, Statement ps) throws SQLException {

        ResultSet rs = null;

        try {
            rs = ps.executeQuery(sql);
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }

        return rs;
    }

    // escapes single quotes for use inside a quoted SQL string literal
    private static String quoteEscape(String value){
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void attacheDatabase(String path, String as){
        // The path is quote-escaped inside the literal and the alias is inserted as given, for
        // example attach 'a.db' as WIKI1.
        String sql = "attach '" + quoteEscape(path) + "' as " + as;
        executeOnly(sql);
    }

    public int getMinId(String dbName){
        return getId(dbName, true);
    }

    @Override
    public int getMaxId(String dbName){
        return getId(dbName, false);
    }

    /**
     * min selects min(id), otherwise max(id) is selected. Returns 0 if the query fails.
     */
    private int getId(String dbName, boolean min){

        int id = 0;

        try {
            Statement statement = connection.createStatement();

            // On an empty table the aggregate is SQL NULL, which getInt reads as 0. WikiDataSource
            // therefore treats such a database as having no records.
            String sql = "select " +
                    (min ? "min(id)" : "max(id)") +
                    " from " +
                    WikiCommon.getDatabaseTableName(dbName, "articles");

            ResultSet rs = statement.executeQuery(sql);

            id = rs.getInt(1);

            // a failure while closing the result set is only logged
            try{
                rs.close();
            }catch (SQLException e){
                e.printStackTrace();
            }

            statement.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return id;
    }

    public void createTitleTable(){
        // Keyed by id, so inserting a duplicate title id fails with a constraint error.
        String sql = "CREATE TABLE IF NOT EXISTS titles (id integer, title text, PRIMARY KEY (id) )";
        executeOnly(sql);
    }

    public void copyTitleTable(String dbName){
        // select * copies rows by position, so the source titles table must have the same columns
        // in the same order. The printed row count stays 0 if the copy fails.
        String sql = "insert into titles select * from " + dbName + ".titles";

        int nRows = 0;
        try {
            Statement st = connection.createStatement();
            nRows = st.executeUpdate(sql);

            st.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        System.err.println(String.format("copy %d titles", nRows));
    }

    /**
     * Replaces the connected database with the contents of the file at path through the driver's
     * restore statement; errors are only printed.
     */
    public void restore(String path){
        // Single quotes in the path are doubled before it is placed in the quoted literal.
        String sql = "restore from '" + quoteEscape(path) + "'";
        executeOnly(sql);
    }

    /**
     * Writes the connected database to the file at path through the driver's backup statement;
     * errors are only printed.
     */
    public void backup(String path){
        String sql = "backup to '" + quoteEscape(path) + "'";
        executeOnly(sql);
    }

    /**
     * Same steps as onClose.
     */
    public void close(){
        try {
            statement.close();
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
