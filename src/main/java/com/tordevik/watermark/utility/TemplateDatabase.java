/*
 * Stores templates in one SQLite table through SQLiteOpenHelper. values turns an ImageItem into a
 * row for insert and update, and read turns a cursor row back into an ImageItem by column
 * position. Lists come back newest first or in the user's sort order, and single rows are looked
 * up by id.
 */
package com.tordevik.watermark.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.model.ImageItem;

// The user's saved designs: one row a template, its folder named by the row id
public class TemplateDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "templates";
    /**
     * read takes fields by index, so this order must match the positions read uses; adding a
     * column means changing both.
     */
    private static final String[] COLUMNS = {"id", "title", "thumb_path", "item_json", "date",
            "sort_order", "width", "height", "slug", "server_template"};

    public TemplateDatabase(Context context) {
        super(context, "templates.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " thumb_path TEXT, item_json TEXT, date TEXT, sort_order INTEGER, width INTEGER,"
                + " height INTEGER, slug TEXT, server_template INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // newestFirst lists the latest saved first (the editor's strip); otherwise the order the user arranged
    public ArrayList<ImageItem> getTemplates(boolean newestFirst) {
        ArrayList<ImageItem> templates = new ArrayList<>();
        // Equal sort_order values are broken by id, so two designs both at 0 keep their insert
        // order.
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null,
                newestFirst ? "id DESC" : "sort_order ASC, id ASC")) {
            while (cursor.moveToNext()) templates.add(read(cursor));
        }
        return templates;
    }

    public long insertTemplate(ImageItem item) {
        // Returns the new row id, or -1 when SQLite rejects the row; AUTOINCREMENT assigns the id,
        // never the item.
        return getWritableDatabase().insert(TABLE, null, values(item));
    }

    public void updateTemplate(ImageItem item) {
        // Matches on the item's id; an id with no row changes nothing.
        getWritableDatabase().update(TABLE, values(item), "id = ?", new String[]{String.valueOf(item.getId())});
    }

    public void deleteTemplate(int id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    public ImageItem findTemplate(String id) {
        // The id arrives as a String because selection arguments are strings.
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "id = ?", new String[]{id}, null, null, null)) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    /**
     * id is left out, so insert always gets a fresh id and update never changes it.
     */
    private static ContentValues values(ImageItem item) {
        ContentValues values = new ContentValues();
        values.put("title", item.getTitle());
        values.put("thumb_path", item.getThumbPath());
        values.put("item_json", item.getItemJson());
        values.put("date", item.getDate());
        values.put("sort_order", item.getOrder());
        values.put("width", item.getWidth());
        values.put("height", item.getHeight());
        values.put("slug", item.getSlug());
        // Stored as 1 or 0, since SQLite has no boolean type.
        values.put("server_template", item.isServerTemplate() ? 1 : 0);
        return values;
    }

    private static ImageItem read(Cursor c) {
        // The seventh argument is always false, not read from any column, and server_template
        // counts as true only when it is exactly 1.
        return new ImageItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getInt(5), false, c.getInt(6), c.getInt(7), c.getString(8), c.getInt(9) == 1);
    }
}
