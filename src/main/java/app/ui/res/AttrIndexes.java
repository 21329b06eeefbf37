/*
 * Holds two int arrays and int constants whose values run from 0 to 6, matching positions within
 * those arrays.
 */
package app.ui.res;

// Styleable attribute arrays and the indexes into them.
public final class AttrIndexes {
    public static final int startIndex=0;
    public static final int endIndex=1;
    public static final int flagNone=0;
    public static final int flagSet=1;
    /**
     * Together with the 0 and 1 above, indexTwo to indexSix reach all seven entries of
     * styleableAttrs.
     */
    public static final int indexTwo=2;
    public static final int indexThree=3;
    public static final int indexFour=4;
    public static final int indexFive=5;
    public static final int indexSix=6;
    public static final int[] styleableValues={2130903464, 2130903726};
    public static final int[] styleableAttrs={16842931, 2130903473, 2130903474, 2130903475, 2130903520, 2130903529, 2130903530};
}
