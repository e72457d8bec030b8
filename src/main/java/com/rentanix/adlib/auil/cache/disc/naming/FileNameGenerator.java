/*
 * Lets the disk cache change how image URIs become file names.
 */
package com.rentanix.adlib.auil.cache.disc.naming;

/**
 * Gives the name of the cache file that holds an image URI.
 */
public interface FileNameGenerator {
	String generate(String imageUri);
}
