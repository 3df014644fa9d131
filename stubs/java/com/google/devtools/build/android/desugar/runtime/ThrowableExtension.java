/*
 * Stand-in for the desugar runtime's ThrowableExtension (added by the Android build's desugaring
 * of try-with-resources), which is not served here: on the Java 7+ runtimes this app runs on,
 * Throwable already prints its suppressed exceptions, so printing is left to Throwable.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    /** Prints throwable, its causes and suppressed exceptions to System.err. */
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
