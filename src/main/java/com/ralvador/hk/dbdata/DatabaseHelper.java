/*
 * Owns the local SQLite file through OrmLite and manages three tables, for products, cart items
 * and inbox messages, always handled in that order. onCreate builds them on first open, and
 * onUpgrade drops and rebuilds them when the version rises. ClearAll empties their rows without
 * dropping the tables. Each getter creates its DAO on the first call and returns the same instance
 * afterwards.
 */
package com.ralvador.hk.dbdata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this number makes the next open run onUpgrade, which drops and recreates all three
     * tables and so discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "Ralvador.db";

    private Dao<ProductItem, Object> ProductItemDao = null;
    private Dao<CartItem, Object> CartItemDao = null;
    private Dao<InboxesItem, Object> InboxesDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns true only when all three tables were emptied. If one clear throws, the tables
     * cleared before it stay empty, the rest keep their rows, and false is returned.
     */
    public boolean ClearAll() {
        ConnectionSource connectionSource = getConnectionSource();
        boolean isSuccess = false;
        try {
            TableUtils.clearTable(connectionSource, ProductItem.class);
            TableUtils.clearTable(connectionSource, CartItem.class);
            TableUtils.clearTable(connectionSource, InboxesItem.class);
            isSuccess = true;
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), " *** Can't drop databases", e);
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {

            TableUtils.createTable(connectionSource, ProductItem.class);
            TableUtils.createTable(connectionSource, CartItem.class);
            TableUtils.createTable(connectionSource, InboxesItem.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), " *** Can't create database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade: ****** Upgrading database\n");
            // The true argument tells OrmLite to ignore errors, so a table that does not exist
            // does not stop the upgrade.
            TableUtils.dropTable(connectionSource, ProductItem.class, true);
            TableUtils.dropTable(connectionSource, CartItem.class, true);
            TableUtils.dropTable(connectionSource, InboxesItem.class, true);
            // Recreates the tables through the single-argument overload, which passes the helper's
            // connection source on to the two-argument onCreate above.
            onCreate(sqLiteDatabase);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), " *** Can't drop databases", e);
            // Unlike in onCreate, an upgrade failure is rethrown unchecked, so opening the
            // database fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * Built once from the current connection source and cached in the field, so later calls return
     * the same object; creation errors propagate as SQLException. The two getters below follow the
     * same pattern.
     */
    public Dao<ProductItem, Object> getProductItemDataDao() throws SQLException {
        if (ProductItemDao == null) {
            ProductItemDao = DaoManager.createDao(getConnectionSource(), ProductItem.class);
        }
        return ProductItemDao;
    }

    public Dao<CartItem, Object> getCartItemDataDao() throws SQLException {
        if (CartItemDao == null) {
            CartItemDao = DaoManager.createDao(getConnectionSource(), CartItem.class);
        }
        return CartItemDao;
    }

    public Dao<InboxesItem, Object> getInboxesDataDao() throws SQLException {
        if (InboxesDao == null) {
            InboxesDao = DaoManager.createDao(getConnectionSource(), InboxesItem.class);
        }
        return InboxesDao;
    }

}
