/*
 * Opens the app's single SQLite database through ORMLite and creates the TrackData and
 * PlaylistData tables. Each helper instance is bound to one entity class and lazily caches a Dao
 * and a RuntimeExceptionDao for it, and close drops both. The static methods each create a fresh
 * helper, run one operation through its DAO and close it in finally. They print any exception and
 * return false, null or 0 instead of throwing, so callers cannot tell a failure from an empty
 * result except by null.
 */
package com.weldalin.musicpro.android.libs.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.weldalin.musicpro.android.libs.media.db.PlaylistData;
import com.weldalin.musicpro.android.libs.media.db.TrackData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DatabaseHelper<T extends DatabaseObject> extends OrmLiteSqliteOpenHelper
{
	private static final String DATABASE_NAME = "app.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Used both to create the tables and to drop them on upgrade.
	 */
	private static final Class<DatabaseObject>[] DATABASE_TABLES;
		
	/**
	 * Entity class for the DAOs, cast unchecked to Class<T> when the DAO is first requested.
	 */
	@SuppressWarnings("unchecked")
	private Class<? extends DatabaseObject> objectClass;
	@SuppressWarnings("unchecked")
	private Dao<T, Integer> databaseDao;
	@SuppressWarnings("unchecked")
	private RuntimeExceptionDao<T, Integer> runtimeDao;
	
	static
	{
		@SuppressWarnings("unchecked")
		Class<DatabaseObject>[] tables = new Class[] {
			TrackData.class,
			PlaylistData.class
		};
		DATABASE_TABLES = tables;
	}
	
	public DatabaseHelper(Context context, Class<? extends DatabaseObject> objectClass)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.objectClass = objectClass;
		this.databaseDao = null;
		this.runtimeDao = null;
	}

	/**
	 * An exception while creating one table stops the remaining tables and is only printed.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		try
		{
			Log.i(DatabaseHelper.class.getName(), "Create database");
			for (Class<?> tableClass : DATABASE_TABLES)
			{
				TableUtils.createTable(connectionSource, tableClass);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}	
	}

	/**
	 * Each table is first created if absent and then dropped, and onCreate rebuilds them all, so
	 * an upgrade leaves every table empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		try
		{
			Log.i(DatabaseHelper.class.getName(), "Upgrade database");
			for (Class<?> tableClass : DATABASE_TABLES)
			{
				TableUtils.createTableIfNotExists(connectionSource, tableClass);
				TableUtils.dropTable(connectionSource, tableClass, true);
			}
			onCreate(database, connectionSource);
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Created on first use; after a SQLException it stays null and is retried on the next call.
	 */
	@SuppressWarnings("unchecked")
	public Dao<T, Integer> getDatabaseDao()
	{
		if (databaseDao == null)
		{
			try
			{
				databaseDao = getDao((Class<T>) objectClass);
			}
			catch (SQLException ex)
			{
				ex.printStackTrace();
			}
		}
		return databaseDao;
	}

	/**
	 * Wraps the cached checked DAO once; if construction throws, the field stays null and a later
	 * call tries again.
	 */
	public RuntimeExceptionDao<T, Integer> getRuntimeDao()
	{
		if (runtimeDao == null)
		{
			try { runtimeDao = new RuntimeExceptionDao<T, Integer>(getDatabaseDao()); }
			catch (Exception ex) { ex.printStackTrace(); }
		}
		return runtimeDao;
	}

	/**
	 * The cached DAOs are cleared even when the parent close throws, so later getters build new
	 * ones.
	 */
	@Override
	public void close()
	{
		try { super.close(); } 
		catch (Exception e) { e.printStackTrace(); }
		finally { runtimeDao = null; databaseDao = null; }
	}

	/**
	 * Callback that adds clauses to the builder before query prepares and runs it.
	 */
	public interface ObjectQuery<Q extends DatabaseObject>
	{
		void queryBuilder(QueryBuilder<Q, Integer> queryBuilder) throws SQLException;
	}
	
	public static <T extends DatabaseObject> boolean delete(Context context, Collection<T> objects)
	{
		boolean result = false;
		DatabaseHelper<T> databaseHelper = null;

		try
		{
			// The DAO is chosen from the first element's class; an empty collection throws
			// NoSuchElementException here, which is caught and makes the method return false.
			databaseHelper = new DatabaseHelper<T>(context, objects.iterator().next().getClass());
			Dao<T, Integer> dao = databaseHelper.getDatabaseDao();
			dao.delete(objects);
			result = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try { if (databaseHelper != null) databaseHelper.close(); }
			catch (Exception ex1) { }
		}
		return result;
	}
	
	/**
	 * Wraps the single object in a one-element list for the collection version.
	 */
	public static <T extends DatabaseObject> boolean delete(Context context, T object)
	{
		List<T> objects = new ArrayList<T>();
		objects.add(object);
		return delete(context, objects);
	}
	
	public static <T extends DatabaseObject> boolean save(Context context, T object)
	{
		boolean result = false;
		DatabaseHelper<T> databaseHelper = null;
		try
		{
			databaseHelper = new DatabaseHelper<T>(context, object.getClass());
			Dao<T, Integer> dao = databaseHelper.getDatabaseDao();
			// Inserts the row, or updates it if its id already exists.
			dao.createOrUpdate(object);
			result = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try { if (databaseHelper != null) databaseHelper.close(); }
			catch (Exception ex) { ex.printStackTrace(); }
		}
		return result;
	}
	
	/**
	 * Returns null on any failure, including an exception from the caller's callback, unlike an
	 * empty list for no matches.
	 */
	public static <T extends DatabaseObject> List<T> query(Context context, Class<T> objectClass, ObjectQuery<T> databaseQuery)
	{
		List<T> objects = null;
		DatabaseHelper<T> databaseHelper = null;
 		try
		{
			databaseHelper = new DatabaseHelper<T>(context, objectClass);
			Dao<T, Integer> dao = databaseHelper.getDatabaseDao();
			QueryBuilder<T, Integer> query = dao.queryBuilder();
			databaseQuery.queryBuilder(query);
			objects = dao.query(query.prepare());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try { if (databaseHelper != null) databaseHelper.close(); }
			catch (Exception ex) { ex.printStackTrace(); }
		}
		return objects;
	}
	
	/**
	 * Matches the "identifier" column and returns the first row, or null when none matches or the
	 * query fails.
	 */
	public static <T extends DatabaseObject> T get(Context context, Class<T> objectClass, long identifier)
	{
		T object = null;
		DatabaseHelper<T> databaseHelper = null;
		try
		{
			databaseHelper = new DatabaseHelper<T>(context, objectClass);
			Dao<T, Integer> dao = databaseHelper.getDatabaseDao();
			QueryBuilder<T, Integer> query = dao.queryBuilder();
			query.where().eq("identifier", identifier);
			query.limit(1L);
			object = dao.queryForFirst(query.prepare());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try { if (databaseHelper != null) databaseHelper.close(); }
			catch (Exception ex) { ex.printStackTrace(); }
		}
		return object;
	}
	
	/**
	 * Every row of the class's table, or null on failure.
	 */
	public static <T extends DatabaseObject> List<T> findAll(Context context, Class<T> objectClass)
	{
		List<T> objects = null;
		DatabaseHelper<T> databaseHelper = null;
		try
		{
			databaseHelper = new DatabaseHelper<T>(context, objectClass);
			Dao<T, Integer> dao = databaseHelper.getDatabaseDao();
			objects = dao.queryForAll();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try { if (databaseHelper != null) databaseHelper.close(); }
			catch (Exception ex) { ex.printStackTrace(); }
		}
		return objects;
	}
	
	/**
	 * A failure also returns 0, the same as an empty table.
	 */
	public static <T extends DatabaseObject> long count(Context context, Class<T> objectClass)
	{
		long count = 0l;
		DatabaseHelper<T> databaseHelper = null;
		try
		{
			databaseHelper = new DatabaseHelper<T>(context, objectClass);
			Dao<T, Integer> dao = databaseHelper.getDatabaseDao();
			count = dao.countOf();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try { if (databaseHelper != null) databaseHelper.close(); }
			catch (Exception ex) { ex.printStackTrace(); }
		}
		return count;
	}
	
	/**
	 * The Calendar is set to the present, so this is the current time in epoch milliseconds.
	 */
	public static long timestamp()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		return calendar.getTimeInMillis();
	}
}
