/*
 * Keeps three lists in one SQLite database: languages the user has picked (a language code plus a
 * country), bookmarked translations, and translation history. Each public method opens the
 * database through the nested SQLiteOpenHelper and runs one query or write. Each read turns every
 * row into a TranslationEntry. For bookmarks and history, the readers map dialogue to sourceLang,
 * translated to targetLang, source to sourceText and target to translatedText. That is the same
 * order in which addBookmark and addHistory take their arguments, so a written row reads back with
 * the same four values. The cursor and database fields are shared by all methods and overwritten
 * on each call.
 */
package com.multi.translator.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.multi.translator.d.TranslationEntry;

import java.util.ArrayList;

public class FavoritesHelper {
    /**
     * SQLiteOpenHelper creates or upgrades the database on the first getReadableDatabase or
     * getWritableDatabase call made through it.
     */
    private DatabaseHelper helper;
    /**
     * Fields rather than locals, so each method replaces the handles left by the previous call.
     */
    private Cursor cursor;
    private SQLiteDatabase database;
    public FavoritesHelper(Context context) {
        helper=new DatabaseHelper(context);
    }

    /**
     * Stores a language pick once: the entry's sourceLang holds the code and extra the country.
     * The duplicate check compares only the code, so after ("en","US") a later ("en","GB") adds no
     * row.
     */
    public void saveDialogue(TranslationEntry entry){
        if (!containsDialogue(entry.getSourceLang())){
            database = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("dialogue",entry.getSourceLang());
            cv.put("_country",entry.getExtra());
            database.insert("dialogues", null, cv);
        }
    }

    /**
     * No ORDER BY, so rows come back in whatever order SQLite returns; an empty table gives an
     * empty list.
     */
    public ArrayList<TranslationEntry> getDialogues(){
        ArrayList<TranslationEntry> array_list = new ArrayList();
        database=helper.getReadableDatabase();
        cursor = database.query("dialogues",new String[]{"dialogue","_country"}, null, null, null, null, null);
        while (cursor.moveToNext())
        {
            TranslationEntry entry=new TranslationEntry();
            entry.setSourceLang(cursor.getString(cursor.getColumnIndex("dialogue")));
            entry.setExtra(cursor.getString(cursor.getColumnIndex("_country")));
            array_list.add(entry);
        }
        cursor.close();
        return  array_list;
    }

    /**
     * The duplicate check is on the translated value only, so a second input with the same
     * translation is not bookmarked. deleteBookmark, by contrast, matches on dialogue.
     */
    public void addBookmark(String dialogue ,String translated,String source, String target){
        if (!isBookmarked(translated)){
            database = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("dialogue",dialogue);
            cv.put("translated",translated);
            cv.put("source",source);
            cv.put("target",target);
            database.insert("bookmarks", null, cv);
        }

    }
    /**
     * No duplicate check, so translating the same text twice adds two rows, and deleteHistory
     * later removes one at a time.
     */
    public void addHistory(String dialogue ,String translated, String source, String target){//joining text store in history with their details
            database = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("dialogue",dialogue);
            cv.put("translated",translated);
            cv.put("source",source);
            cv.put("target",target);
            database.insert("history", null, cv);

    }
    /**
     * LIMIT 1 in the subquery picks any one matching _id. Rows with the same dialogue and
     * translated values but different source or target columns are not told apart.
     */
    public void deleteHistory(String item, String translated){//delete history mtlb asal String jo joint hai uske saath.TranslatedString(history)hata dega
        database=helper.getWritableDatabase();
        database.delete("history","_id=(SELECT _id FROM history WHERE dialogue=? AND translated=? LIMIT 1)",new String[]{item, translated});//deletes detaile at where dialogue is equal to item where item is asal string jo joint hai translatedString(history)ke saath.
    }
    /**
     * Closes the database after the delete, unlike the other writers; the next call reopens it
     * through helper.
     */
    public void clearHistory(){
        database=helper.getWritableDatabase();
        database.execSQL("DELETE FROM " + "history");
        database.close();

    }
    public void clearBookmarks(){
        database=helper.getWritableDatabase();
        database.execSQL("DELETE FROM " + "bookmarks");
        database.close();

    }

    /**
     * Removes every bookmark whose dialogue equals item, so several bookmarks with the same input
     * text all go at once.
     */
    public void deleteBookmark(String item){
        database=helper.getWritableDatabase();
        database.delete("bookmarks","dialogue=?",new String[]{item});//deletes detaile at where dialogue is equal to item where item is asal string
    }

    public ArrayList<TranslationEntry> getBookmarks(){
        ArrayList<TranslationEntry> array_list = new ArrayList();
        database=helper.getReadableDatabase();
        cursor = database.query("bookmarks",new String[]{"dialogue","translated","target","source"}, null, null, null, null, null);
        while (cursor.moveToNext())
        {
            TranslationEntry entry=new TranslationEntry();
            entry.setSourceLang(cursor.getString(cursor.getColumnIndex("dialogue")));
            entry.setTargetLang(cursor.getString(cursor.getColumnIndex("translated")));
            entry.setSourceText(cursor.getString(cursor.getColumnIndex("source")));
            entry.setTranslatedText(cursor.getString(cursor.getColumnIndex("target")));
            array_list.add(entry);
        }
        cursor.close();
        return  array_list;
    }
    public ArrayList<TranslationEntry> getHistory(){
        ArrayList<TranslationEntry> array_list = new ArrayList();
        database=helper.getReadableDatabase();
        cursor= database.query("history",new String[]{"dialogue","translated","target","source"},null,null,null,null,null);
        while (cursor.moveToNext())

        {
            TranslationEntry entry= new TranslationEntry();
            entry.setSourceLang(cursor.getString(cursor.getColumnIndex("dialogue")));
            entry.setTargetLang(cursor.getString(cursor.getColumnIndex("translated")));
            entry.setSourceText(cursor.getString(cursor.getColumnIndex("source")));
            entry.setTranslatedText(cursor.getString(cursor.getColumnIndex("target")));
            array_list.add(entry);
        }
        cursor.close();
        return  array_list;

    }

    /**
     * Reads every row and compares in Java instead of using a WHERE clause, so the cost grows with
     * the table; a null argument returns false.
     */
    public boolean containsDialogue(String dialogue){
        database=helper.getReadableDatabase();
        cursor = database.query("dialogues",new String[]{"dialogue"}, null, null, null, null, null);
        while (cursor.moveToNext())
        {
            String data=cursor.getString(cursor.getColumnIndex("dialogue"));
            if (data.equals(dialogue)){
                cursor.close();
                return true;
            }

        }
        cursor.close();
        return false;
    }

    /**
     * HistoryAdapter calls this on every row bind and star tap, so each of those runs a full scan
     * of the bookmarks table.
     */
    public boolean isBookmarked(String translated){
        database=helper.getReadableDatabase();
        cursor = database.query("bookmarks",new String[]{"translated"}, null, null, null, null, null);
        while (cursor.moveToNext())
        {
            String data=cursor.getString(cursor.getColumnIndex("translated"));
            if (data.equals(translated)){
                cursor.close();
                return true;
            }

        }
        cursor.close();
        return false;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context){
            // Version 5: opening a database stored under a lower version runs onUpgrade.
            super(context,"dialogue_db",null,5);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL("create table dialogues (_id INTEGER PRIMARY KEY AUTOINCREMENT,dialogue VARCHAR(255),_country VARCHAR(255))" );
            db.execSQL("create table bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT,dialogue TEXT,translated TEXT,source TEXT,target TEXT)" );
            db.execSQL("create table history (_id INTEGER PRIMARY KEY AUTOINCREMENT,dialogue TEXT,translated TEXT,source TEXT,target TEXT)" );

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int i, int i1) {
            // Dropping and recreating the tables means an upgrade erases saved languages,
            // bookmarks and history instead of migrating them.
            db.execSQL("DROP TABLE IF EXISTS dialogues");
            db.execSQL("DROP TABLE IF EXISTS bookmarks");
            db.execSQL("DROP TABLE IF EXISTS history");
            onCreate(db);
        }
    }
}
