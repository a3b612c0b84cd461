/*
 * Pairs a display name with a drawable resource id. Both are set only in the constructor and only
 * read afterwards.
 */
package com.dorvira.android.models;

/**
 * An entry of the Listen menu: its name routes the click, its image is a drawable id.
 */
public class Category {

	private String categoryName;
	private int categoryImage;

	public Category(String categoryName, int categoryImage) {
		this.categoryName = categoryName;
		this.categoryImage = categoryImage;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public int getCategoryImage() {
		return categoryImage;
	}

}
