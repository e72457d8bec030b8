package com.rentanix.adlib.adrra.trid;

/**
 * Stand-in for the 3D ad engine's notification listener, which cannot be had here; no caller
 * calls a member of it.
 */
public interface OnNotifyListener {
}
