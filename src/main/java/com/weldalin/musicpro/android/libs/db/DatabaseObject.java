/*
 * Common base of the rows mapped by ORMLite. Only the annotated id and identifier fields are
 * persisted. Subclasses add their own columns and implement save() and delete(), reaching Android
 * through getContext().
 */
package com.weldalin.musicpro.android.libs.db;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of the rows stored through DatabaseHelper. Every table gets a generated int id and a
 * long "identifier" column; the context used by save() and delete() is not stored.
 */
public abstract class DatabaseObject {
	
	/**
	 * With generatedId, ORMLite assigns the key on insert; until then it is 0.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField
	private long identifier;
	
	/**
	 * Not annotated, so a row loaded from the database has a null context until setContext is
	 * called.
	 */
	private Context context;
	
	/**
	 * Used by ORMLite for loaded rows; set a context before save() or delete().
	 */
	public DatabaseObject() {
	}
	
	public DatabaseObject(Context context) {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public long getIdentifier() {
		return identifier;
	}
	
	public void setIdentifier(long identifier) {
		this.identifier = identifier;
	}
	
	/** Inserts or updates the row. Returns false on error. */
	public abstract boolean save();
	
	/** Deletes the row. Returns false on error. */
	public abstract boolean delete();
}
