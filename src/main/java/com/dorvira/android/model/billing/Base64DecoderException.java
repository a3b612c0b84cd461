/*
 * A checked exception that carries the message of a failed Base64 decode.
 */
package com.dorvira.android.model.billing;

public class Base64DecoderException extends Exception
{
	public Base64DecoderException(String message)
	{
		super(message);
	}
}
