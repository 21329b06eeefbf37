/*
 * Four int compile-time constants; javac copies them into each reading class, so edits need those
 * classes recompiled.
 */
package app.ui.dimens;

public final class DimenIds {
    public static final int dimenFirst=2131296608;
    public static final int dimenSecond=2131296609;
    public static final int dimenThird=2131296707;
    public static final int dimenFourth=2131296708;
}
