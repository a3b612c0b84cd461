package com.dorvira.android.db.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorvira.android.db.helper.DatabaseHelper;
import com.dorvira.android.db.models.Artist;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the artists table. Callers must call open() before any query and close() afterwards. Only
 * getAllItems() opens the database on its own, through init().
 */
public class ArtistBDD {

	/**
	 * These indexes must follow the order of the column arrays passed to query(): ID first, then
	 * name.
	 */
	private static final int NUM_COL_ID = 0;
	private static final int NUM_COL_NAME = 1;

	private static final String TABLE_ARTISTS = "artists";

	private static final String COL_ID = "ID";
	private static final String COL_NAME = "name";

	private SQLiteDatabase bdd;

	private Context baseContext;
	private DatabaseHelper maBaseSQLite; // Notre gestionnaire du fichier SQLite

	public ArtistBDD(Context baseContext){
		//Create the DB helper
		maBaseSQLite = new DatabaseHelper(baseContext, null);
		this.baseContext = baseContext;
	}

	/**
	 * If opening fails, the error is only logged and bdd keeps its previous value, which is null
	 * on the first call.
	 */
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

	/**
	 * Reopens the database only when it was never opened or has been closed. If the helper is
	 * missing, it is rebuilt first.
	 */
	private void init(){
		if( maBaseSQLite == null)
			maBaseSQLite = new DatabaseHelper(baseContext, null);
		if( bdd == null || !bdd.isOpen() ){
			try {
				bdd = maBaseSQLite.getWritableDatabase();
			} catch (SQLException ex) {
				Log.e(getClass().getSimpleName(), "SQL Exception open DB: " + ex);
			}
		}
	}

	public long getNumberOfEntries(){
		String sql = "SELECT COUNT(*) FROM " + TABLE_ARTISTS ;
		SQLiteStatement statement = bdd.compileStatement(sql);
		long count = statement.simpleQueryForLong();
		return count;
	}

	public long getNumberOfEntries(int id){
		String sql = "SELECT COUNT(*) FROM " + TABLE_ARTISTS + " WHERE "+ COL_ID + " ='"+id+"'";
		SQLiteStatement statement = bdd.compileStatement(sql);
		long count = statement.simpleQueryForLong();
		return count;
	}

	public long insertArtist(Artist artist){
		//Création d'un ContentValues (fonctionne comme une HashMap)
		ContentValues values = new ContentValues();

		// The ID comes from the Artist, so the caller chooses it. insert() returns the new row ID,
		// or -1 on error.
		values.put(COL_ID, artist.getId());
		values.put(COL_NAME, artist.getName());
		//on insère l'objet dans la BDD via le ContentValues
		return bdd.insert(TABLE_ARTISTS, null, values);
	}

	public long updateItem(Artist artist) {

		ContentValues values = new ContentValues();
		values.put(COL_ID, artist.getId());
		values.put(COL_NAME, artist.getName());

		// Finds the row by ID and also writes the ID back. Returns the number of rows changed.
		return bdd.update(TABLE_ARTISTS, values, COL_ID + " = " +artist.getId() , null);
	}

	public List<Artist> getAllItems() {
		init();
		// Rows are sorted by name.
		Cursor c = bdd.query(TABLE_ARTISTS, new String[] {COL_ID, COL_NAME }, null, null, null, null, COL_NAME);
		return cursorToList(c);
	}

	//Récupère dans un Cursor les valeurs correspondant à un item contenu dans la BDD (ici on sélectionne l'artiste grâce à son id)
	public Artist getItemById(long number) {

		// The LIKE pattern has no wildcards, so only the ID written as those exact digits matches.
		Cursor c = bdd.query(TABLE_ARTISTS, new String[] {COL_ID, COL_NAME }, COL_ID + " LIKE \"" + number + "\"", null, null, null, null);
		return cursorToItem(c);
	}

	public int removeAll() {

		return bdd.delete(TABLE_ARTISTS, null, null);
	}

	//Cette méthode permet de convertir un cursor en une liste d'objets artist
	private List<Artist> cursorToList(Cursor c) {
		//Si aucun élément n'a été retourné dans la requête, on renvoie null
		if (c.getCount() == 0){
			// Callers must check for null here, not for an empty list.
			return null;
		}
		List<Artist> artistList = new ArrayList<Artist>();

		//On se place sur le premier élément
		c.moveToFirst();

		for(int i = 0; i< c.getCount(); i++){
			//On créé une nouvelle artiste
			Artist artist = new Artist();
			//on lui affecte toutes les infos grâce aux infos contenues dans le Cursor
			artist.setId(c.getInt(NUM_COL_ID));
			artist.setName(c.getString(NUM_COL_NAME));

			artistList.add(artist);
			c.moveToNext();
		}

		//et on ferme le cursor
		c.close();
		return artistList;
	}

	//Cette méthode permet de convertir un cursor en un objet artist
	private Artist cursorToItem(Cursor c) {
		Artist artist = new Artist();

		// The finally block closes the cursor on both paths, including when no row is found. Only
		// the first row is read.
		try{
			//Si aucun élément n'a été retourné dans la requête, on renvoie null
			if (c.getCount() == 0){
				return null;
			}
			//On se place sur le premier élément
			c.moveToFirst();
			//on lui affecte toutes les infos grâce aux infos contenues dans le Cursor

			artist.setId(c.getInt(NUM_COL_ID));
			artist.setName(c.getString(NUM_COL_NAME));
		}finally{
			//et on ferme le cursor
			c.close();
		}

		return artist;
	}
}
