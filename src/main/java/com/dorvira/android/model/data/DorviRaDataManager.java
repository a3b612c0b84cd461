/*
 * Empty class with no members; the annotation only silences unused-declaration warnings.
 */
package com.dorvira.android.model.data;

@SuppressWarnings("UnusedDeclaration")
public class DorviRaDataManager {
}
