/*
 * Declares an empty class with no fields or methods.
 */
package com.dorvira.android.purchase;

public class BillingService {
}
