/*
 * Subclass of the support library FileProvider that adds no behavior.
 */
package com.cynevio.mobile.misc;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
