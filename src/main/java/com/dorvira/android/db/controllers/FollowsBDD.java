package com.dorvira.android.db.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorvira.android.db.helper.DatabaseHelper;
import com.dorvira.android.db.models.Follow;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the follows table. There is no init(), so every query needs open() to have been called
 * first.
 */
public class FollowsBDD {

	/**
	 * These indexes must follow the column order passed to query(): ID first, then user_name.
	 */
	private static final int NUM_COL_ID = 0;
	private static final int NUM_COL_USER_NAME = 1;

	private static final String TABLE_FOLLOWS = "follows";

	private static final String COL_ID = "ID";
	private static final String COL_USER_NAME = "user_name";

	private SQLiteDatabase bdd;

	private Context baseContext;

	private DatabaseHelper maBaseSQLite; // Notre gestionnaire du fichier SQLite

	public FollowsBDD(Context baseContext){
		//Create the DB helper
		maBaseSQLite = new DatabaseHelper(baseContext, null);
		this.baseContext = baseContext;
	}

	public void open(){
		//on ouvre la table en lecture/écriture
		try {
			bdd = maBaseSQLite.getWritableDatabase();
		} catch (SQLException ex) {
			Log.e(getClass().getSimpleName(), "SQL Exception open DB: " + ex);
		}

	}

	public void close(){
		//on ferme l'accès à la BDD
		bdd.close();
	}

	public SQLiteDatabase getBDD(){
		return bdd;
	}

	public long getNumberOfFollows(){
		String sql = "SELECT COUNT(*) FROM " + TABLE_FOLLOWS ;
		SQLiteStatement statement = bdd.compileStatement(sql);
		long count = statement.simpleQueryForLong();
		return count;
	}

	public long insertFollowing(Follow follow){
		//Création d'un ContentValues (fonctionne comme une HashMap)
		ContentValues values = new ContentValues();

		// The ID comes from the Follow, so the caller chooses it rather than the table.
		values.put(COL_ID, follow.getId());
		values.put(COL_USER_NAME, follow.getUserName());

		//on insère l'objet dans la BDD via le ContentValues
		return bdd.insert(TABLE_FOLLOWS, null, values);
	}

	public long updateItem(Follow follow) {

		ContentValues values = new ContentValues();
		values.put(COL_ID, follow.getId());
		values.put(COL_USER_NAME, follow.getUserName());

		// Finds the row by ID and also writes the ID back. Returns the number of rows changed.
		return bdd.update(TABLE_FOLLOWS, values, COL_ID + " = " +follow.getId() , null);
	}

	public List<Follow> getAllFollows() {
		// Rows are ordered by ID.
		Cursor c = bdd.query(TABLE_FOLLOWS, new String[] {COL_ID, COL_USER_NAME }, null, null, null, null, COL_ID);
		return cursorToList(c);
	}

	public Follow getItemByUserName(String name) {
		// The name is bound as an argument, but LIKE still treats % and _ in it as wildcards and
		// ignores ASCII case.
		Cursor c = bdd.query(TABLE_FOLLOWS, new String[] {COL_ID, COL_USER_NAME }, COL_USER_NAME + " LIKE ?", new String[] {name}, null, null, null);
		return cursorToItem(c);
	}

	//Récupère dans un Cursor les valeurs correspondant à un item contenu dans la BDD (ici on sélectionne le follow grâce à son id)
	public Follow getItemById(long id) {
		// The pattern has no wildcards, so only the ID written as those exact digits matches.
		Cursor c = bdd.query(TABLE_FOLLOWS, new String[] {COL_ID, COL_USER_NAME }, COL_ID + " LIKE \"" + id + "\"", null, null, null, null);
		return cursorToItem(c);
	}

	public int removeFollowWithId(long id) {

		return bdd.delete(TABLE_FOLLOWS, COL_ID + " = " + id, null);
	}

	public int removeAll() {

		return bdd.delete(TABLE_FOLLOWS, null, null);
	}

	//Cette méthode permet de convertir un cursor en une liste d'objets follow
	private List<Follow> cursorToList(Cursor c) {
		//Si aucun élément n'a été retourné dans la requête, on renvoie null
		if (c.getCount() == 0){
			// Callers must check for null here, not for an empty list.
			return null;
		}
		List<Follow> followList = new ArrayList<Follow>();

		//On se place sur le premier élément
		c.moveToFirst();

		for(int i = 0; i< c.getCount(); i++){
			//On créé une nouvelle follow
			Follow follow = new Follow();
			//on lui affecte toutes les infos grâce aux infos contenues dans le Cursor
			follow.setId(c.getLong(NUM_COL_ID));
			follow.setUserName(c.getString(NUM_COL_USER_NAME));

			followList.add(follow);
			c.moveToNext();
		}

		//et on ferme le cursor
		c.close();
		return followList;
	}

	//Cette méthode permet de convertir un cursor en un objet follow
	private Follow cursorToItem(Cursor c) {
		//Si aucun élément n'a été retourné dans la requête, on renvoie null
		if (c.getCount() == 0){
			return null;
		}
		//On se place sur le premier élément
		c.moveToFirst();
		// When several rows match, only the first one is read.
		Follow follow = new Follow();
		//on lui affecte toutes les infos grâce aux infos contenues dans le Cursor
		follow.setId(c.getLong(NUM_COL_ID));
		follow.setUserName(c.getString(NUM_COL_USER_NAME));
		//et on ferme le cursor
		c.close();

		return follow;
	}
}
