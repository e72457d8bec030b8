/*
 * Checked exception that ImageLoader reports to the request callback as a failed load.
 */
package com.valrolin.ui.imageloader;

public class LoadFailedException extends Exception {

}
