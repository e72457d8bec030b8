/*
 * Empty class; ViewUtils uses its Class object as the lock around the cached Matrix.
 */
package com.valrolin.util;

public class Placeholder {}
