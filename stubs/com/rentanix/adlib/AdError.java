package com.rentanix.adlib;

/**
 * Stand-in for the overlay ad SDK's error type, which is not rebuilt here; no caller reads a
 * member of it.
 */
public class AdError {
}
