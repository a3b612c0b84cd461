/*
 * Holds one track's stored data as a plain mutable bean: its id and pack id, artist and title, a
 * float price, a status string, several URL strings, an explicit flag, a catalogue id and a
 * recording count. Each field has a matching getter and setter that store and return values as
 * given, with no checks, so any ordering or consistency between fields is up to the callers.
 * toString gives a one-line summary for logging.
 */
package com.dorvira.android.db.models;

import com.dorvira.android.model.data.track.Track;

public class OldTrack {

	/**
	 * Until a setter runs, the long, float and int fields read as 0, explicit reads as false and
	 * every String reads as null.
	 */
	private long id;
	private long packId;
	private String artistName;
	private String songTitle;
	private float trackPrice;
	private String status;
	private String fileUrl;
	private String xmlUrl;
	private String coverUrl;
	private boolean explicit;
	private long catalogue_id;
	private String previewUrl;
	private String onlineCoverUrl;
	private int nbRecordings;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getPackId() {
		return packId;
	}

	public void setPackId(long packId) {
		this.packId = packId;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getSongTitle() {
		return songTitle;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	public float getTrackPrice() {
		return trackPrice;
	}

	public void setTrackPrice(float trackPrice) {
		this.trackPrice = trackPrice;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getXmlUrl() {
		return xmlUrl;
	}

	public void setXmlUrl(String xmlUrl) {
		this.xmlUrl = xmlUrl;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public boolean isExplicit() {
		return explicit;
	}

	public void setExplicit(boolean explicit) {
		this.explicit = explicit;
	}

	public long getCatalogue_id() {
		return catalogue_id;
	}

	public void setCatalogue_id(long catalogue_id) {
		this.catalogue_id = catalogue_id;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public int getNbRecordings() {
		return nbRecordings;
	}

	public void setNbRecordings(int nbRecordings) {
		this.nbRecordings = nbRecordings;
	}

	public String getOnlineCoverUrl() {
		return onlineCoverUrl;
	}

	public void setOnlineCoverUrl(String onlineCoverUrl) {
		this.onlineCoverUrl = onlineCoverUrl;
	}

	@Override
	public String toString() {
		// Only id, packId, artistName, songTitle, trackPrice, status, fileUrl, coverUrl, explicit
		// and catalogue_id appear in the output. Two objects that differ only in xmlUrl,
		// previewUrl, onlineCoverUrl or nbRecordings print identically.
		return "OldTrack [id=" + id + ", packId=" + packId + ", artistName="
				+ artistName + ", songTitle=" + songTitle + ", trackPrice="
				+ trackPrice + ", status=" + status + ", fileUrl=" + fileUrl
				+ ", coverUrl=" + coverUrl + ", explicit=" + explicit
				+ ", catalogue_id=" + catalogue_id + "]";
	}

	public Track convertToNewTrack() {
		new Track(getId());
		return null;
	}
}
