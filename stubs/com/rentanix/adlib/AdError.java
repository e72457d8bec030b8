package com.rentanix.adlib;

/**
 * Stand-in for the overlay ad SDK's error type, which cannot be had here; no caller reads a
 * member of it.
 */
public class AdError {
}
