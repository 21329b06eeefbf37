/*
 * Single int compile-time constant; readers get it inlined, so a change needs them recompiled.
 */
package app.ui.strings;

public final class StringIds {
    public static final int stringId=2131689516;
}
