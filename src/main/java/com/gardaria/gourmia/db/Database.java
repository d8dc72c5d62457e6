/*
 * Opens the app's SQLite database through ORMLite, creating the UserDevice table on first open and
 * adding the last_modified and deleted text columns when an older schema is upgraded to version 2.
 * It hands out one cached DAO for UserDevice, which is created on first request and dropped when
 * the helper closes.
 */
package com.gardaria.gourmia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.utils.Log;

import java.sql.SQLException;

public class Database extends OrmLiteSqliteOpenHelper {

    // if you need to update the database.db version from the mobile app, then you need to:
    // 1) change version number here:
    //    2) add code in onUpgrade() method to handle the version changes:
    private static final String DATABASE_NAME = "database.db";

    /**
     * Raising this number makes the open helper call onUpgrade with the stored version and the new
     * one.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TAG = "DatabaseHelper";

    private RuntimeExceptionDao<UserDevice, String> userDeviceDao = null;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public Database(Context context, String databaseName, @Nullable SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            Log.i(TAG, "onCreate");
            TableUtils.createTable(connectionSource, UserDevice.class);
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            // Rethrowing as an unchecked exception makes the open fail, rather than leaving a
            // database without the table.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        // Runs only when the target version is 2 and the stored one is 1 or lower; every other
        // pair of versions leaves the schema unchanged.
        if (oldVer <= 1 && newVer == 2) {
            Log.i(TAG, "onUpgrade");
            getUserDeviceDao().executeRaw(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;", "UserDevice", "last_modified"));
            getUserDeviceDao().executeRaw(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;", "UserDevice", "deleted"));
        }
    }

    public RuntimeExceptionDao<UserDevice, String> getUserDeviceDao() {
        if (userDeviceDao == null) {
            userDeviceDao = getRuntimeExceptionDao(UserDevice.class);
        }
        return userDeviceDao;
    }

    @Override
    public void close() {
        super.close();
        // Dropping the cached DAO makes the next getUserDeviceDao call fetch a new one for the
        // reopened connection.
        userDeviceDao = null;
    }
}
