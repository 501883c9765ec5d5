/*
 * An unchanged FileProvider subclass that the app can register as its own provider.
 */
package com.welrarix.push;

import android.support.v4.content.FileProvider;

public class MyProvide extends FileProvider {
}
