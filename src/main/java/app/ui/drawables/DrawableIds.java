/*
 * One int compile-time constant, inlined by javac into each class that reads it.
 */
package app.ui.drawables;

public final class DrawableIds {
    public static final int drawableId=2131165290;
}
