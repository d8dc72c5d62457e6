/*
 * Wraps the UserDevice table in one process-wide instance whose queries filter rows by the
 * deleted, virtual, device_type, mac and chipid columns. Each query builds its clause on a fresh
 * query builder from the cached DAO and runs it. Any SQLException has its stack trace printed
 * instead of being thrown, which leaves an empty result. Single-device lookups return the first
 * matching row or null, and most list lookups return null when nothing matches. The write methods
 * insert or update rows by id, delete given rows, or wipe the table.
 */
package com.gardaria.gourmia.db;

import android.content.Context;
import android.support.annotation.Nullable;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.utils.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseHelper {

    /**
     * Volatile, so a thread that sees a non-null value in the unlocked check also sees a fully
     * built helper.
     */
    private volatile static DatabaseHelper mInstance;
    private Database db;

    /**
     * Double-checked locking: only the first caller's context is used to open the database, and
     * the contexts of later callers are ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DatabaseHelper.class) {
                if (mInstance == null) {
                    mInstance = new DatabaseHelper(context);
                }
            }
        }
        return mInstance;
    }

    private DatabaseHelper(Context context) {
        this.db = new Database(context);
    }

    /**
     * Unlike the other list queries, this never returns null: a failed or empty query yields a new
     * empty list.
     */
    public List<UserDevice> getUndeletedUserDevices() {
        QueryBuilder<UserDevice, String> queryBuilder = db.getUserDeviceDao().queryBuilder();
        List<UserDevice> deviceList = new ArrayList<>();
        try {
            queryBuilder.where().eq("deleted", false);
            deviceList = db.getUserDeviceDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (deviceList != null && !deviceList.isEmpty()) {
            return deviceList;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns every row, including ones marked deleted, copied into a mutable list.
     */
    public ArrayList<UserDevice> getAllUserDevices() {
        return new ArrayList<>(db.getUserDeviceDao().queryForAll());
    }

    public List<UserDevice> getAllVirtualUserDevices() {
        QueryBuilder<UserDevice, String> queryBuilder = db.getUserDeviceDao().queryBuilder();
        List<UserDevice> deviceList = new ArrayList<>();
        try {
            queryBuilder.where().eq("virtual", true);
            deviceList = db.getUserDeviceDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null, not an empty list, means there are no virtual devices, so callers must check for
        // null.
        if (deviceList.isEmpty())
            return null;
        else
            return deviceList;
    }

    public List<UserDevice> getAllVirtualUserDevicesByType(int deviceType) {
        QueryBuilder<UserDevice, String> queryBuilder = db.getUserDeviceDao().queryBuilder();
        List<UserDevice> deviceList = new ArrayList<>();
        try {
            queryBuilder.where().eq("virtual", true).and().eq("device_type", deviceType);
            deviceList = db.getUserDeviceDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (deviceList.isEmpty())
            return null;
        else
            return deviceList;
    }

    /**
     * The id is matched against the mac column, and rows with deleted set to true are skipped; of
     * several matches, only the first one returned is kept.
     */
    public UserDevice getUserDevice(String deviceId) {
        QueryBuilder<UserDevice, String> queryBuilder = db.getUserDeviceDao().queryBuilder();
        List<UserDevice> deviceList = new ArrayList<>();
        try {
            queryBuilder.where().eq("mac", deviceId).and().ne("deleted", true);
            deviceList = db.getUserDeviceDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (deviceList.isEmpty())
            return null;
        else
            return deviceList.get(0);
    }

    @Nullable
    public UserDevice getUserDeviceByType(int deviceType) {
        QueryBuilder<UserDevice, String> queryBuilder = db.getUserDeviceDao().queryBuilder();
        List<UserDevice> deviceList = new ArrayList<>();
        try {
            queryBuilder.where().eq("device_type", deviceType).and().ne("deleted", true);
            deviceList = db.getUserDeviceDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (deviceList.isEmpty())
            return null;
        else
            return deviceList.get(0);
    }

    @Nullable
    public List<UserDevice> getAllUserDevicesByType(int deviceType) {
        QueryBuilder<UserDevice, String> queryBuilder = db.getUserDeviceDao().queryBuilder();
        List<UserDevice> deviceList = new ArrayList<>();
        try {
            queryBuilder.where().eq("device_type", deviceType).and().ne("deleted", true);
            deviceList = db.getUserDeviceDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (deviceList.isEmpty())
            return null;
        else
            return deviceList;
    }

    @Nullable
    public List<UserDevice> getAllUserDevicesByTypes(int ...deviceType) {
        QueryBuilder<UserDevice, String> queryBuilder = db.getUserDeviceDao().queryBuilder();
        List<UserDevice> deviceList = new ArrayList<>();
        try {
            Where<UserDevice, String> where = queryBuilder.where();
            // Each pass appends a type test combined with the not-deleted test and joins it to the
            // next pass with or. Types 3 and 5, for example, select rows whose device_type is 3 or
            // 5 and whose deleted is not true.
            for (int i = 0; i < deviceType.length; i++) {
                where.eq("device_type", deviceType[i]).and().ne("deleted", true);
                if (i < deviceType.length - 1) {
                    where.or();
                }
            }
            deviceList = db.getUserDeviceDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (deviceList.isEmpty())
            return null;
        else
            return deviceList;
    }

    @Nullable
    public UserDevice getUserDeviceByChipId(String chipId) {
        QueryBuilder<UserDevice, String> queryBuilder = db.getUserDeviceDao().queryBuilder();
        List<UserDevice> deviceList = new ArrayList<>();
        try {
            // There is no deleted filter here, so a row marked deleted can still be returned.
            queryBuilder.where().eq("chipid", chipId);
            deviceList = db.getUserDeviceDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (deviceList.isEmpty())
            return null;
        else
            return deviceList.get(0);
    }

    public void addUserDevices(final List<UserDevice> userDevices) {
        // Running the loop inside callBatchTasks lets ORMLite apply all the createOrUpdate calls
        // as one batch.
        db.getUserDeviceDao().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (int i = 0; i < userDevices.size(); i++) {
                    UserDevice userDevice = userDevices.get(i);
                    db.getUserDeviceDao().createOrUpdate(userDevice);
                }
                return null;
            }
        });
    }

    public boolean addUserDevice(UserDevice ud) {
        Log.e("DB_Helper", ud.isDeleted());
        // createOrUpdate updates the row with the same id if one exists, so this returns true only
        // for a new row and false for an update.
        return db.getUserDeviceDao().createOrUpdate(ud).isCreated();
    }

    public void clear() {
        try {
            // Deletes every row but keeps the table; removeUserDevices() with no arguments does
            // the same.
            TableUtils.clearTable(db.getConnectionSource(), UserDevice.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void removeUserDevices(List<UserDevice> userDevices) {
        // Deletes the given devices, matched by their id.
        db.getUserDeviceDao().delete(userDevices);
    }

    public void removeUserDevices() {
        try {
            TableUtils.clearTable(db.getConnectionSource(), UserDevice.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
