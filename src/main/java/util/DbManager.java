/*
 * Keeps the catalogue and its categories in SQLite through one database opened by init, which must
 * run before any other call. AppInfo rows are mapped by reflection. columns() lists every instance
 * field except appid, and that same list drives the table's columns at creation, the values that
 * values() writes, and the fields that queryApps fills. Apps are found, updated and deleted by
 * pkgname, while appid is the autoincrement key. Categories live in a separate two-column table,
 * and saving one replaces the row with the same id.
 */
package util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.Category;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** The catalogue in SQLite: table appinfo has a column for each field of AppInfo, one row a package. */
public class DbManager {
    private static final DbManager instance = new DbManager();
    private SQLiteDatabase database;

    public static DbManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        database = context.openOrCreateDatabase("store.db", Context.MODE_PRIVATE, null);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS appinfo (appid INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns()) {
            // int fields become INTEGER and every other type becomes TEXT. Example: versioncode
            // adds ", versioncode INTEGER" and name adds ", name TEXT".
            sql.append(", ").append(field.getName()).append(field.getType() == int.class ? " INTEGER" : " TEXT");
        }
        // UNIQUE (pkgname) allows at most one row per package. The table is created only once, so
        // later changes to AppInfo's fields do not reach an existing database file.
        database.execSQL(sql.append(", UNIQUE (pkgname))").toString());
        database.execSQL("CREATE TABLE IF NOT EXISTS category (id INTEGER PRIMARY KEY, name TEXT)");
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public DbManager getDao() {
        return this;
    }

    public List<AppInfo> getAllAppInfos() {
        return queryApps(null, null);
    }

    public AppInfo findAppInfo(String pkgName) {
        List<AppInfo> apps = queryApps("pkgname = ?", new String[]{pkgName});
        // pkgname is unique, so there is at most one match. The result is null when the package
        // has no row.
        return apps.isEmpty() ? null : apps.get(0);
    }

    /** Inserts the app, or updates the row of its package. */
    public void saveInstallState(AppInfo appInfo) {
        // Updating first and inserting only when no row matched is what keeps one row per package
        // without a conflict error.
        if (!update(appInfo)) {
            // insert returns the new row id, or -1 if it fails, and that value is stored as appid.
            appInfo.setAppid((int) database.insert("appinfo", null, values(appInfo)));
        }
    }

    /** Updates the row of the app's package; false when there is none. */
    public boolean update(AppInfo appInfo) {
        // values() carries no appid, so an update never changes the row's key.
        return database.update("appinfo", values(appInfo), "pkgname = ?", new String[]{appInfo.getPkgname()}) > 0;
    }

    public void deleteAppInfo(String pkgName) {
        database.delete("appinfo", "pkgname = ?", new String[]{pkgName});
    }

    public List<Category> getAllCategories() {
        List<Category> categories = new ArrayList<>();
        try (Cursor cursor = database.query("category", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                Category category = new Category();
                // Positions 0 and 1 follow the id, name order of the CREATE statement.
                category.setId(cursor.getInt(0));
                category.setName(cursor.getString(1));
                categories.add(category);
            }
        }
        return categories;
    }

    public void save(Category category) {
        ContentValues values = new ContentValues();
        values.put("id", category.getId());
        values.put("name", category.getName());
        // CONFLICT_REPLACE turns a save with an existing id into a replacement of that row.
        database.insertWithOnConflict("category", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteCategory(String name) {
        // Deletes by name, so every category row with that name is removed.
        database.delete("category", "name = ?", new String[]{name});
    }

    private static List<Field> columns() {
        List<Field> fields = new ArrayList<>();
        for (Field field : AppInfo.class.getDeclaredFields()) {
            // Static and synthetic fields are skipped so that only data fields become columns.
            // appid is left out because it is the primary key.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !field.getName().equals("appid")) {
                // setAccessible lets get and set reach AppInfo's private fields.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static ContentValues values(AppInfo appInfo) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns()) {
                Object value = field.get(appInfo);
                // Boxed ints are put as Integer. Every other value is cast to String, and a null
                // String is stored as NULL.
                if (value instanceof Integer) {
                    values.put(field.getName(), (Integer) value);
                } else {
                    values.put(field.getName(), (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private List<AppInfo> queryApps(String selection, String[] args) {
        List<AppInfo> apps = new ArrayList<>();
        try (Cursor cursor = database.query("appinfo", null, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                AppInfo appInfo = new AppInfo();
                // appid is read by its name because its position among the columns is not assumed.
                appInfo.setAppid(cursor.getInt(cursor.getColumnIndexOrThrow("appid")));
                for (Field field : columns()) {
                    int column = cursor.getColumnIndexOrThrow(field.getName());
                    // Example: versioncode takes the int branch and is read with getInt, and name
                    // takes the string branch and is read with getString. A NULL integer column
                    // reads as 0.
                    field.set(appInfo, field.getType() == int.class ? cursor.getInt(column) : cursor.getString(column));
                }
                apps.add(appInfo);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return apps;
    }
}
