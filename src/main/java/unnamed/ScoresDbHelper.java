/*
 * Opens the scores database at version 1 through SQLiteOpenHelper, by default in the file
 * scores.db.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The best times: by default the custom games' scores.db; createSql is the table onCreate makes. */
public class ScoresDbHelper extends SQLiteOpenHelper {
    public String createSql =
            "CREATE TABLE scores (_id INTEGER PRIMARY KEY NOT NULL,difficulty INTEGER NOT NULL,cellSize INTEGER NOT NULL,time INTEGER NOT NULL)";

    public ScoresDbHelper(Context context) {
        this(context, "scores.db", null, 1);
    }

    public ScoresDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only when the database file is new. A createSql changed
        // later never alters an existing table, so it must be set before the database is first
        // opened.
        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only one
    }
}
