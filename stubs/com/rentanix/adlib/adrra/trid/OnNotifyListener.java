package com.rentanix.adlib.adrra.trid;

/**
 * Stand-in for the 3D ad engine's notification listener, which is not rebuilt here; no caller
 * calls a member of it.
 */
public interface OnNotifyListener {
}
