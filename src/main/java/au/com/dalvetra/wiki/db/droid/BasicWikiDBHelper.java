/*
 * Declares the storage contract that WikiDataSource drives and WikiSQLiteHelper implements. A
 * caller connects with onConnection, opens with onOpen using one of the mode constants, and may
 * attach more databases under aliases built from ATTACHED_DB_AS_NAME. After that it reads or
 * writes articles by id. getMinId and getMaxId return the id bounds that callers turn into record
 * counts and id ranges.
 */
package au.com.dalvetra.wiki.db.droid;

import au.com.dalvetra.wiki.wiki.WikiArticle;

import java.sql.SQLException;

public interface BasicWikiDBHelper {
    int DATABASE_VERSION_1 = 1;
    int DATABASE_VERSION_2 = 2;
    int DATABASE_VERSION_3 = 3;
    int DATABASE_VERSION_4 = 4;

    int DATABASE_SOURCE_N_MODE_ANDROID_PRIVATE_WRITEABLE = 0;
    int DATABASE_SOURCE_N_MODE_ANDROID_PRIVATE_READONLY = 1;
    int DATABASE_SOURCE_N_MODE_ANDROID_EXTERNAL_WRITEABLE = 2;
    int DATABASE_SOURCE_N_MODE_ANDROID_EXTERNAL_READONLY = 3;

    String ATTACHED_DB_AS_NAME = "WIKI";

    void attacheDatabase(String path, String dbName);

    int getMaxId(String dbName);
    int getMinId(String dbName);

    void onClose();

    void onConnection(String path);

    void createWikiArticleTable();

    void insertArticle(WikiArticle article) throws SQLException;

    void insertTitle(WikiArticle article) throws SQLException;

    void updateArticleAbstract( WikiArticle article ) throws SQLException;
    void updateArticleArticle( WikiArticle article ) throws SQLException;

    void onOpen(int mode);

    WikiArticle getWikiArticle(String dbName, long id, int mode);

    WikiArticle getWikiArticle(long id);

    String getWikiArticleTitle(long id);
}
