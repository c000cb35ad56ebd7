/*
 * SQLite store for saved accounts, one row per account holding name, password, auto-login flag and
 * last login time. getWritableDatabase is overridden to open a file under the app's files
 * directory when external storage reports mounted, and to create the table there itself. If that
 * fails it falls back to the helper's default database, where onCreate creates the table. Each
 * data method opens a database, runs one operation, closes it in finally, and catches exceptions,
 * so callers get an empty list or 0 instead of an exception.
 */
package com.rentadex.sdk.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息数据库帮助类
 * 
 *
 */
public class AccountDatabaseHelper extends SQLiteOpenHelper {

    /** 数据库版本号 */
    public static final int DB_VERSION = 1;

    /** 数据库目录路径 */
    public static final String DB_DIR = "/haoxinsdk/db";

    /** 数据库文件名 */
    public static final String DB_NAME = "rentadex_sdk.db";

    /** 表名 */
    public static final String TABLE_NAME = "rentadex_account";

    /** 数据属性名列表开始 */
    public static final String COLUMN_ID = "id";// 主键
    public static final String COLUMN_USER_NAME = "user_name";// 用户名
    public static final String COLUMN_PASSWORD = "password";// 用户密码
    public static final String COLUMN_IS_LOGIN = "is_login";// 是否自动登
    public static final String COLUMN_LAST_TIME = "last_time";// 用户最后登录时间

    /** 数据属性名列表结束 */

    /** 本地数据库存储条数 */
    public static final int MAX_ACCOUNTS = 10;

    /** 上下文，用于取得应用私有目录 */
    private final Context context;

    /** 数据表创建信息 */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + COLUMN_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_USER_NAME
            + " TEXT,"
            + COLUMN_PASSWORD
            + " TEXT,"
            + COLUMN_IS_LOGIN
            + " INT,"
            + COLUMN_LAST_TIME + " TEXT);";

    /**
     * 构造器，用来创建数据库
     * 
     * @param context
     *            上下文
     */
    public AccountDatabaseHelper(Context context) {
        // The name and version given to the superclass apply only to the fallback database; the
        // private file is opened directly, so onCreate and onUpgrade never run for it.
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
     * .SQLiteDatabase)
     * 
     * 数据库创建回调函数
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets the same statement run again safely every time the private file is
        // opened.
        db.execSQL(CREATE_TABLE_SQL);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
     * .SQLiteDatabase, int, int)
     * 
     * 数据库升级回调函数
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 目前版本不需要考虑升级过程
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.database.sqlite.SQLiteOpenHelper#getWritableDatabase()
     * 
     * 获得可写数据库
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase privateDb = null;
        try {
            String sStatus = Environment.getExternalStorageState();
            boolean isExist = Environment.MEDIA_MOUNTED.equals(sStatus);
            // The private file is used only when external storage reports mounted, even though it
            // lives in internal storage; otherwise the fallback is used.
            if (isExist) {
                // 存放在应用私有目录，其他应用无法读取
                File filesDir = context.getFilesDir();
                // java.io.File joins DB_DIR under filesDir even though DB_DIR starts with a slash,
                // so the path stays inside the app's files directory.
                File dbDir = new File(filesDir, DB_DIR);
                File dbFile = new File(dbDir, DB_NAME);

                // 如果目录或者文件不存在则创建之
                if (dbDir.exists() || dbDir.mkdirs()) {
                    if (dbFile.exists() || dbFile.createNewFile()) {
                        privateDb = SQLiteDatabase.openOrCreateDatabase(
                                dbFile, null);
                        // openOrCreateDatabase does not call onCreate, so the table is created
                        // here on every open.
                        privateDb.execSQL(CREATE_TABLE_SQL);
                        return privateDb;
                    }
                }
            }

        } catch (Exception e) {
            // Any failure along this path falls through to the default location.
            e.printStackTrace();
        }

        // 当私有目录中的DB打开失败时，使用系统默认DB位置
        return super.getWritableDatabase();
    }

    /**
     * 查找符合条件的账号
     * 
     * @param criteria
     *            数据库语句中的查询关键词，可以为空
     * @param order
     *            查询结果的排序方式，可以为空
     * @return 满住条件的所有用户数据的列表
     */
    public List<UserAccount> queryAccounts(String criteria, String order) {
        SQLiteDatabase db = null;
        List<UserAccount> accounts = new ArrayList<UserAccount>();

        try {
            // A fresh connection is opened for each query and closed in finally, so all rows are
            // copied out before returning.
            db = this.getWritableDatabase();

            // criteria is used as the raw WHERE clause and null returns every row; order is the
            // ORDER BY text, for example "last_time DESC".
            Cursor cur = db.query(TABLE_NAME, null, criteria, null, null, null,
                    order);

            int recordIdColumn = cur.getColumnIndex(COLUMN_ID);
            int userNameColumn = cur.getColumnIndex(COLUMN_USER_NAME);
            int passwordColumn = cur.getColumnIndex(COLUMN_PASSWORD);
            int isLoginColumn = cur.getColumnIndex(COLUMN_IS_LOGIN);
            int lastTimeColumn = cur.getColumnIndex(COLUMN_LAST_TIME);

            // With no rows, moveToFirst leaves the cursor after the end, the loop is skipped and
            // an empty list is returned.
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                UserAccount userData = new UserAccount();

                userData.recordId = cur.getInt(recordIdColumn);
                userData.userName = cur.getString(userNameColumn);
                userData.password = cur.getString(passwordColumn);
                // Stored as an integer, where any nonzero value means auto-login is on.
                userData.isLogin = (cur.getInt(isLoginColumn) != 0);
                userData.lastTime = cur.getString(lastTimeColumn);

                accounts.add(userData);

                cur.moveToNext();
            }

            cur.close();
        } catch (Exception e) {
            // On failure the method returns the rows copied before the error, which may be none.
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return accounts;
    }

    /**
     * 保存用户账号
     * 
     * @param account
     *            用户数据
     * @return 成功返回记录ID，失败返回0
     */
    public int saveAccount(UserAccount account) {
        SQLiteDatabase db = null;
        int recordId = 0;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            // A positive recordId is written into the row so replace overwrites that row; 0 leaves
            // the ID out and SQLite assigns a new one.
            if (account.recordId > 0) {
                values.put(COLUMN_ID, account.recordId);
            }

            values.put(COLUMN_USER_NAME, account.userName);
            values.put(COLUMN_PASSWORD, account.password);
            values.put(COLUMN_IS_LOGIN, account.isLogin ? 1 : 0);
            values.put(COLUMN_LAST_TIME, account.lastTime);

            // replace returns the row ID, or -1 if SQLite reports an error; the method returns 0
            // only when an exception is thrown.
            recordId = (int) db.replace(TABLE_NAME, COLUMN_ID, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return recordId;
    }

    /**
     * 按ID删除用户
     * 
     * @param recordId
     *            用户记录ID
     */
    public void deleteAccount(int recordId) {
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();
            // recordId is an int, so the built WHERE clause needs no quoting.
            db.delete(TABLE_NAME, "id=" + recordId, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 移除所有帐户
     */
    public void deleteAllAccounts() {
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();
            // "1" is a WHERE clause that matches every row.
            db.delete(TABLE_NAME, "1", null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
