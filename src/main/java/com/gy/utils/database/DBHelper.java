package com.gy.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gy.utils.database.annotation.DBTable;
import com.gy.utils.download.DownloadBean;
import com.gy.utils.download.DownloadManager;
import com.gy.utils.log.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small ORM over one SQLite database: a bean class gives a table (one column per public field of
 * type String, number or boolean; other fields are not stored), rows go in with INSERT OR REPLACE
 * and come back as beans. Subclasses create their tables in onCreate after super.onCreate, which
 * creates the tables of the library itself (the download lists).
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    private static final Map<Class<?>, List<Field>> sFields = new HashMap<>();

    public DBHelper(Context context, String name, int version, SQLiteDatabase.CursorFactory factory) {
        // SQLite versions start at 1; a missing version code (0) still opens the database.
        super(context, name, factory, Math.max(1, version));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createLibraryTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are kept as they are; only missing library tables are added.
        createLibraryTables(db);
    }

    private void createLibraryTables(SQLiteDatabase db) {
        db.execSQL(getCreateSql(DownloadBean.class, DownloadManager.TABLE_UNFINISHED));
        db.execSQL(getCreateSql(DownloadBean.class, DownloadManager.TABLE_FINISHED));
    }

    /**
     * @return "create table if not exists" with a column for every stored field and the primary key
     * of the class's DBTable annotation
     */
    public String getCreateSql(Class<?> beanClass, String tableName) {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(tableName).append(" (");
        List<String> names = new ArrayList<>();
        for (Field field : getFields(beanClass)) {
            names.add(field.getName());
            sql.append(field.getName()).append(' ').append(getColumnType(field.getType())).append(", ");
        }
        List<String> keys = new ArrayList<>();
        DBTable dbTable = beanClass.getAnnotation(DBTable.class);
        if (dbTable != null) {
            for (String key : dbTable.primaryKey()) {
                if (names.contains(key)) {
                    keys.add(key);
                }
            }
        }
        if (keys.isEmpty()) {
            sql.setLength(sql.length() - 2);
        } else {
            sql.append("primary key (").append(android.text.TextUtils.join(", ", keys)).append(')');
        }
        return sql.append(')').toString();
    }

    /**
     * Stores the bean's fields as one row with SQL INSERT OR REPLACE: a row with the same primary
     * key is removed and the new row goes to the end of the table.
     *
     * @return the new row id, or -1 on failure
     */
    public synchronized long insertOrReplace(String table, Object bean) {
        if (bean == null) {
            return -1;
        }
        return getWritableDatabase().insertWithOnConflict(table, null, toValues(bean), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes the bean's fields into the matching rows in place (their order stays).
     *
     * @return the number of rows changed
     */
    public synchronized int update(String table, Object bean, String whereClause, String[] whereArgs) {
        if (bean == null || hasNull(whereArgs)) {
            return 0;
        }
        return getWritableDatabase().update(table, toValues(bean), whereClause, whereArgs);
    }

    /**
     * Runs the raw query and builds one bean per row; columns fill the fields of the same name.
     *
     * @return the beans in row order; an empty list when nothing matches (or an argument is null)
     */
    public synchronized <T> List<T> query(Class<T> clazz, String sql, String[] args) {
        List<T> result = new ArrayList<>();
        if (hasNull(args)) {
            return result;
        }
        Cursor cursor = getWritableDatabase().rawQuery(sql, args);
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<Field> fields = getFields(clazz);
            while (cursor.moveToNext()) {
                T bean = constructor.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0) {
                        setField(bean, field, cursor, index);
                    }
                }
                result.add(bean);
            }
        } catch (ReflectiveOperationException e) {
            LogUtils.e(TAG, "query " + clazz.getName() + ": " + e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * @return the number of rows deleted; a null where clause deletes every row
     */
    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
        if (hasNull(whereArgs)) {
            return 0;
        }
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    public synchronized boolean isExist(String table, String whereClause, String[] whereArgs) {
        if (hasNull(whereArgs)) {
            return false;
        }
        String sql = "select 1 from " + table + (whereClause == null ? "" : " where " + whereClause) + " limit 1";
        Cursor cursor = getWritableDatabase().rawQuery(sql, whereArgs);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the number of columns of the table
     */
    public synchronized int getColumnCount(String table) {
        Cursor cursor = getWritableDatabase().rawQuery("select * from " + table + " limit 0", null);
        try {
            return cursor.getColumnCount();
        } finally {
            cursor.close();
        }
    }

    private static boolean hasNull(String[] args) {
        if (args != null) {
            for (String arg : args) {
                if (arg == null) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ContentValues toValues(Object bean) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getFields(bean.getClass())) {
                Object value = field.get(bean);
                String name = field.getName();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof String) {
                    values.put(name, (String) value);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(name, ((Number) value).doubleValue());
                } else {
                    values.put(name, ((Number) value).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            LogUtils.e(TAG, "toValues: " + e);
        }
        return values;
    }

    private static void setField(Object bean, Field field, Cursor cursor, int index) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) {
                field.set(bean, null);
            }
        } else if (type == String.class) {
            field.set(bean, cursor.getString(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(bean, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(bean, cursor.getLong(index));
        } else if (type == short.class || type == Short.class) {
            field.set(bean, cursor.getShort(index));
        } else if (type == byte.class || type == Byte.class) {
            field.set(bean, (byte) cursor.getInt(index));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(bean, cursor.getInt(index) != 0);
        } else if (type == float.class || type == Float.class) {
            field.set(bean, cursor.getFloat(index));
        } else if (type == double.class || type == Double.class) {
            field.set(bean, cursor.getDouble(index));
        }
    }

    private static String getColumnType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private static boolean isStored(Class<?> type) {
        return type == String.class || type == boolean.class || type == Boolean.class
                || (type.isPrimitive() && type != char.class && type != void.class)
                || (Number.class.isAssignableFrom(type) && type.getName().startsWith("java.lang."));
    }

    /**
     * Public, non-static, non-final, non-synthetic fields of a stored type, in declaration order.
     */
    private static List<Field> getFields(Class<?> clazz) {
        synchronized (sFields) {
            List<Field> fields = sFields.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Field field : clazz.getFields()) {
                    int mod = field.getModifiers();
                    if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.isSynthetic() && isStored(field.getType())) {
                        fields.add(field);
                    }
                }
                sFields.put(clazz, fields);
            }
            return fields;
        }
    }
}
