/*
 * Abstract base for the ORMLite-mapped local tables, with static helpers the screens call. Each
 * helper gets the DAO for the given class from the shared DatabaseHelper and builds one query,
 * insert-or-update or delete. Queries return Database, so callers cast rows to the class they
 * asked for. Every helper throws SQLException to its caller.
 */
package com.ralvador.hk.dbdata;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.ralvador.hk.login.LoginFragment;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * Base of the local tables (CartItem, ProductItem, InboxesItem) with the queries the screens use.
 * Column names are the field names.
 */
public abstract class Database implements Serializable {

	@DatabaseField(generatedId = true)
	public int id;

	@SuppressWarnings("unchecked")
	private static Dao<Database, Object> getDao(Context ctx, Class<? extends Database> cls) throws SQLException {
		DatabaseHelper helper = OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
		return (Dao<Database, Object>) (Dao<?, ?>) helper.getDao(cls);
	}

	public static List<Database> getDatas(Context ctx, Class<? extends Database> cls, String column, Object value) throws SQLException {
		// All rows whose column equals value; an empty list when none match.
		return getDao(ctx, cls).queryForEq(column, value);
	}

	public static List<Database> getDatass(Context ctx, Class<? extends Database> cls, String column1, Object value1,
			String column2, Object value2) throws SQLException {
		// Rows matching both column values (AND).
		return getDao(ctx, cls).queryBuilder().where().eq(column1, value1).and().eq(column2, value2).query();
	}

	public static List<Database> getDatasbyfuzzy(Context ctx, Class<? extends Database> cls, String likeColumn, String pattern,
			String column2, Object value2) throws SQLException {
		// The pattern goes to SQL LIKE unchanged, so callers add their own % or _ wildcards.
		return getDao(ctx, cls).queryBuilder().where().like(likeColumn, pattern).and().eq(column2, value2).query();
	}

	// Newest first (column "date")
	public static List<Database> getDatasDate1(Context ctx, Class<? extends Database> cls, String column, Object value) throws SQLException {
		return getDao(ctx, cls).queryBuilder().orderBy("date", false).where().eq(column, value).query();
	}

	public static Database getDatasAtFirst1(Context ctx, Class<? extends Database> cls, String column1, Object value1,
			String column2, Object value2) throws SQLException {
		// The first row matching both values, or null when no row matches.
		return getDao(ctx, cls).queryBuilder().where().eq(column1, value1).and().eq(column2, value2).queryForFirst();
	}

	// Insert, or update the row with the same id; cart rows without a member go to the logged-in one
	public static void saveData(Context ctx, Class<? extends Database> cls, Database item) throws SQLException {
		// A cart row saved with an empty or null member_id is assigned the logged-in member, so
		// getDatas by member_id finds it later.
		if (item instanceof CartItem && TextUtils.isEmpty(((CartItem) item).member_id)) {
			((CartItem) item).member_id = LoginFragment.member_id;
		}
		getDao(ctx, cls).createOrUpdate(item);
	}

	public static void deleteData(Context ctx, Class<? extends Database> cls, String column, Object value) throws SQLException {
		// Deletes every row whose column equals value, for example the whole cart of one member
		// once paid.
		DeleteBuilder<Database, Object> builder = getDao(ctx, cls).deleteBuilder();
		builder.where().eq(column, value);
		builder.delete();
	}

	public static void deleteData1(Context ctx, Class<? extends Database> cls, String column1, Object value1,
			String column2, Object value2) throws SQLException {
		DeleteBuilder<Database, Object> builder = getDao(ctx, cls).deleteBuilder();
		// Deletes only rows matching both column values.
		builder.where().eq(column1, value1).and().eq(column2, value2);
		builder.delete();
	}
}
