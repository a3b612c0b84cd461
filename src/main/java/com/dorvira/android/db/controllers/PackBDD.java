package com.dorvira.android.db.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorvira.android.db.helper.DatabaseHelper;
import com.dorvira.android.db.models.OldTrack;
import com.dorvira.android.db.models.Pack;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the packs table. Queries need open() to have been called first.
 */
public class PackBDD {

	/**
	 * These indexes must follow the order of the seven-column arrays passed to query().
	 */
	private static final int NUM_COL_ID = 0;
	private static final int NUM_COL_PACK_ID = 1;
	private static final int NUM_COL_PACK_PRICE = 2;
	private static final int NUM_COL_CATEGORY = 3;
	private static final int NUM_COL_ICON_URL = 4;
	private static final int NUM_COL_STATUS = 5;
	private static final int NUM_COL_CATALOGUE_ID = 6;

	private static final String TABLE_PACKS = "packs";

	private static final String COL_ID = "ID";
	private static final String COL_PACK_ID = "pack_id";
	private static final String COL_PACK_PRICE = "pack_price";
	private static final String COL_CATEGORY = "category";
	private static final String COL_ICON_URL = "icon_url";
	private static final String COL_STATUS = "status";
	private static final String COL_CATALOGUE_ID = "catalogue_id";

	private SQLiteDatabase bdd;

	private Context baseContext;
	private DatabaseHelper maBaseSQLite; // Notre gestionnaire du fichier SQLite

	public PackBDD(Context baseContext){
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

	public long getNumberOfEntries(){
		String sql = "SELECT COUNT(*) FROM " + TABLE_PACKS ;
		SQLiteStatement statement = bdd.compileStatement(sql);
		long count = statement.simpleQueryForLong();
		return count;
	}

	public long insertPack(Pack pack){
		//Création d'un ContentValues (fonctionne comme une HashMap)
		ContentValues values = new ContentValues();

		// ID is not written here. updateItem() later uses pack.getId() to find the row.
		values.put(COL_PACK_ID, pack.getPackId());
		values.put(COL_PACK_PRICE, pack.getPackPrice());
		values.put(COL_CATEGORY, pack.getCategory());
		values.put(COL_ICON_URL, pack.getIconUrl());
		values.put(COL_STATUS, pack.getStatus());
		values.put(COL_CATALOGUE_ID, pack.getCatalogueId());

		//on insère l'objet dans la BDD via le ContentValues
		return bdd.insert(TABLE_PACKS, null, values);
	}

	public long updateItem(Pack pack) {

		ContentValues values = new ContentValues();
		values.put(COL_PACK_ID, pack.getPackId());
		values.put(COL_PACK_PRICE, pack.getPackPrice());
		values.put(COL_CATEGORY,pack.getCategory());
		values.put(COL_ICON_URL, pack.getIconUrl());
		values.put(COL_STATUS, pack.getStatus());
		values.put(COL_CATALOGUE_ID, pack.getCatalogueId());

		// The row is matched by ID, not by pack_id, and ID itself is left unchanged.
		return bdd.update(TABLE_PACKS, values, COL_ID + " = " +pack.getId() , null);
	}

	public List<Pack> getAllItems() {
		// Rows are ordered by pack_id.
		Cursor c = bdd.query(TABLE_PACKS, new String[]{COL_ID, COL_PACK_ID, COL_PACK_PRICE, COL_CATEGORY, COL_ICON_URL, COL_STATUS, COL_CATALOGUE_ID }, null, null, null, null, COL_PACK_ID);
		return cursorToList(c);
	}

	/**
	 * Collects the packs of the downloaded tracks, one per pack_id, in the order each pack_id
	 * first appears. TrackBDD is opened and closed here. Whenever a lookup runs, this instance's
	 * database is closed on return.
	 */
	public List<Pack> getPacksForRecordings(){
		TrackBDD tbdd = new TrackBDD(baseContext);
		tbdd.open();
		List<OldTrack> tracks = tbdd.getDownloadedTracks();
		tbdd.close();

		List<Pack> packs;
		if(tracks == null){
			// No downloaded tracks gives null, not an empty list.
			packs = null;
		} else{
			packs = new ArrayList<Pack>();
			// This list holds the pack_ids already seen, so each pack is read only once. For
			// example, tracks with pack_ids 4, 4 and 7 give two lookups.
			List<Long> indexes = new ArrayList<Long>();
			for(OldTrack t : tracks){
				long index = t.getPackId();
				if(!indexes.contains(index)){
					indexes.add(index);
					open();
					// A null is added when no pack row has this pack_id.
					packs.add(getItemByPackId(index));
					close();
				}
			}
		}

		return packs;
	}

	//Récupère dans un Cursor les valeurs correspondant à un item contenu dans la BDD (ici on sélectionne le pack grâce à son id)
	public Pack getItemById(long number) {
		Cursor c = bdd.query(TABLE_PACKS, new String[]{COL_ID, COL_PACK_ID, COL_PACK_PRICE, COL_CATEGORY, COL_ICON_URL, COL_STATUS, COL_CATALOGUE_ID }, COL_ID + " LIKE \"" + number + "\"", null, null, null, null);
		return cursorToItem(c);
	}

	public Pack getItemByPackId(long number) {
		// Matches on pack_id, the value stored by insertPack(), not on the row ID.
		Cursor c = bdd.query(TABLE_PACKS, new String[]{COL_ID, COL_PACK_ID, COL_PACK_PRICE, COL_CATEGORY, COL_ICON_URL, COL_STATUS, COL_CATALOGUE_ID }, COL_PACK_ID + " LIKE \"" + number + "\"", null, null, null, null);
		return cursorToItem(c);
	}

	public int removePackWithID(int id) {

		return bdd.delete(TABLE_PACKS, COL_ID + " = " + id, null);
	}

	public int removeAll() {

		return bdd.delete(TABLE_PACKS, null, null);
	}

	//Cette méthode permet de convertir un cursor en une liste d'objets pack
	private List<Pack> cursorToList(Cursor c) {
		//Si aucun élément n'a été retourné dans la requête, on renvoie null
		if (c.getCount() == 0){
			// Callers must check for null here, not for an empty list.
			return null;
		}
		List<Pack> packsList = new ArrayList<Pack>();

		//On se place sur le premier élément
		c.moveToFirst();

		for(int i = 0; i< c.getCount(); i++){
			//On créé une nouvelle pack
			Pack pack = new Pack();
			//on lui affecte toutes les infos grâce aux infos contenues dans le Cursor
			pack.setId(c.getInt(NUM_COL_ID));
			pack.setPackId(c.getInt(NUM_COL_PACK_ID));
			// The price is read back as a float.
			pack.setPackPrice(c.getFloat(NUM_COL_PACK_PRICE));
			pack.setCategory(c.getString(NUM_COL_CATEGORY));
			pack.setIconUrl(c.getString(NUM_COL_ICON_URL));
			pack.setStatus(c.getString(NUM_COL_STATUS));
			pack.setCatalogueId(c.getLong(NUM_COL_CATALOGUE_ID));

			packsList.add(pack);
			c.moveToNext();
		}

		//et on ferme le cursor
		c.close();
		return packsList;
	}

	//Cette méthode permet de convertir un cursor en un objet pack
	private Pack cursorToItem(Cursor c) {
		//Si aucun élément n'a été retourné dans la requête, on renvoie null
		if (c.getCount() == 0){
			return null;
		}
		//On se place sur le premier élément
		c.moveToFirst();
		// When several rows match, only the first one is read.
		Pack pack = new Pack();
		//on lui affecte toutes les infos grâce aux infos contenues dans le Cursor
		pack.setId(c.getInt(NUM_COL_ID));
		pack.setPackId(c.getInt(NUM_COL_PACK_ID));
		pack.setPackPrice(c.getFloat(NUM_COL_PACK_PRICE));
		pack.setCategory(c.getString(NUM_COL_CATEGORY));
		pack.setIconUrl(c.getString(NUM_COL_ICON_URL));
		pack.setStatus(c.getString(NUM_COL_STATUS));
		pack.setCatalogueId(c.getLong(NUM_COL_CATALOGUE_ID));
		//et on ferme le cursor
		c.close();

		return pack;
	}
}
