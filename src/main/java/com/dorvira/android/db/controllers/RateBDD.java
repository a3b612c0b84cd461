package com.dorvira.android.db.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorvira.android.db.helper.DatabaseHelper;
import com.dorvira.android.db.models.Rate;

/**
 * Wraps the rates table. Every method needs open() to have been called first.
 */
public class RateBDD {

	/**
	 * These indexes must follow the column order passed to query().
	 */
	private static final int NUM_COL_ID = 0;
	private static final int NUM_COL_USER_ID = 1;
	private static final int NUM_COL_TRACK_ID = 2;
	private static final int NUM_COL_RATE = 3;

	private static final String TABLE_RATES = "rates";

	private static final String COL_ID = "ID";
	private static final String COL_USER_ID = "user_id";
	private static final String COL_TRACK_ID = "track_id";
	private static final String COL_RATE = "rate";

	private SQLiteDatabase bdd;

	private DatabaseHelper maBaseSQLite; // Notre gestionnaire du fichier SQLite

	public RateBDD(Context baseContext){
		//Create the DB helper
		maBaseSQLite = new DatabaseHelper(baseContext, null);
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

	public long getNumberOfEntries(){
		String sql = "SELECT COUNT(*) FROM " + TABLE_RATES ;
		SQLiteStatement statement = bdd.compileStatement(sql);
		long count = statement.simpleQueryForLong();
		return count;
	}

	/**
	 * Keeps at most one rate per track and user pair. An existing rate is not replaced;
	 * updateRate() changes it.
	 */
	public long insertRate(Rate rate){
		long res = -1;
		Rate r = getRateByTrackIdAndUserId(rate.getTrackId(), rate.getUserId());
		if( r == null){ //insert only if it does not exist yet
			//Création d'un ContentValues (fonctionne comme une HashMap)
			ContentValues values = new ContentValues();
			values.put(COL_USER_ID, rate.getUserId());
			values.put(COL_TRACK_ID, rate.getTrackId());
			values.put(COL_RATE, rate.getRate());
			//on insère l'objet dans la BDD via le ContentValues
			res = bdd.insert(TABLE_RATES, null, values);
		}

		return res; // -1 if already present or on error
	}

	public long updateRate(Rate rate) {
		ContentValues values = new ContentValues();
		values.put(COL_ID, rate.getId());
		values.put(COL_USER_ID, rate.getUserId());
		values.put(COL_TRACK_ID, rate.getTrackId());
		values.put(COL_RATE, rate.getRate());

		// The row is matched by ID. Returns the number of rows changed.
		return bdd.update(TABLE_RATES, values, COL_ID + " = " +rate.getId() , null);
	}

	public Rate getRateByTrackId(int trackId) {
		// Matches any user, so this returns the first rate found for the track.
		Cursor c = bdd.query(TABLE_RATES, new String[] {COL_ID, COL_USER_ID, COL_TRACK_ID, COL_RATE }, COL_TRACK_ID + " LIKE \"" + trackId + "\"", null, null, null, null);
		return cursorToItem(c);
	}

	//Récupère dans un Cursor les valeurs correspondant à un item contenu dans la BDD (ici on sélectionne la note grâce à l'id du morceau et de l'utilisateur)
	public Rate getRateByTrackIdAndUserId(int trackId, int userId) {
		// Both the track ID and the user ID must match.
		Cursor c = bdd.query(TABLE_RATES, new String[] {COL_ID, COL_USER_ID, COL_TRACK_ID, COL_RATE }, COL_TRACK_ID + " LIKE \"" + trackId + "\" AND "+COL_USER_ID +" LIKE \""+userId+"\"", null, null, null, null);
		return cursorToItem(c);
	}

	//Cette méthode permet de convertir un cursor en un objet Rate
	private Rate cursorToItem(Cursor c) {
		//Si aucun élément n'a été retourné dans la requête, on renvoie null
		if (c.getCount() == 0){
			return null;
		}
		//On se place sur le premier élément
		c.moveToFirst();
		// When several rows match, only the first one is read.
		Rate rate = new Rate();
		//on lui affecte toutes les infos grâce aux infos contenues dans le Cursor
		rate.setId(c.getInt(NUM_COL_ID));
		rate.setUserId(c.getInt(NUM_COL_USER_ID));
		rate.setTrackId(c.getInt(NUM_COL_TRACK_ID));
		rate.setRate(c.getInt(NUM_COL_RATE));
		//et on ferme le cursor
		c.close();

		return rate;
	}
}
