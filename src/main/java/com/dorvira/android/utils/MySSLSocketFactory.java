/*
 * Apache HttpClient socket factory built from a given KeyStore. The constructor hands the store
 * straight to SSLSocketFactory, and the class adds no behaviour of its own, so every check is the
 * superclass's.
 */
package com.dorvira.android.utils;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL sockets that trust the certificates of the given key store.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	public MySSLSocketFactory(KeyStore truststore) throws KeyManagementException, NoSuchAlgorithmException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);
	}

}
