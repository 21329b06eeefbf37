/*
 * Holds a single int compile-time constant that javac inlines into each reading class.
 */
package app.ui.res;

public final class ResIds {
    public static final int resId=2131755704;
}
