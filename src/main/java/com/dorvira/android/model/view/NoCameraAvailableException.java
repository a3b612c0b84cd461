package com.dorvira.android.model.view;

/**
 * Thrown when no camera is available.
 */
public class NoCameraAvailableException extends Exception
{
}
