/*
 * Stateless naming for the disk cache: equal URIs always get the same file name.
 */
package com.rentanix.adlib.auil.cache.disc.naming;

/**
 * Names a cache file by the URI's hash code, so any URI gives a plain file name.
 */
public class DefaultFileNameGenerator implements FileNameGenerator {
	@Override
	public String generate(String imageUri) {
		// Negative hashes keep their minus sign, and "a" gives "97".
		return String.valueOf(imageUri.hashCode());
	}
}
