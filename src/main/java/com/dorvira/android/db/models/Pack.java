/*
 * A plain data holder for a pack: two ids, a price, a category, an icon address, a status and a
 * catalogue id, each with a getter and a setter. Nothing here checks the values, so numbers stay
 * zero and strings stay null until set.
 */
package com.dorvira.android.db.models;

public class Pack {

	private long id;
	/**
	 * Kept apart from id; this class never relates the two.
	 */
	private long packId;
	private float packPrice;
	private String category;
	private String iconUrl;
	private String status;
	private long catalogueId;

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

	public float getPackPrice() {
		return packPrice;
	}

	public void setPackPrice(float packPrice) {
		this.packPrice = packPrice;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getCatalogueId() {
		return catalogueId;
	}

	public void setCatalogueId(long catalogueId) {
		this.catalogueId = catalogueId;
	}

}
