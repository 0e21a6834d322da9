/*
 * Holds int constants and int arrays used for styled-attribute lookups. The single ints are
 * compile-time constants, so Java copies their values into each class that reads them, and
 * changing one means rebuilding those classes. The arrays are public static final, which fixes the
 * references but not the elements, so any caller can overwrite an entry. waveformSeekBarAttrs,
 * waveformViewAttrs and stateView hold the very array objects of com.RK.voiceover.R.styleable, not
 * copies.
 */
package app.resources2;

public abstract class StyleableAttrs {
    /**
     * attrA to attrZ run in three consecutive blocks: 6 to 12, 15 to 20 and 26 to 38.
     */
    public static final int attrA = 0x00000006;
    public static final int attrB = 0x00000007;
    public static final int attrC = 0x00000008;
    public static final int attrD = 0x00000009;
    public static final int attrE = 0x0000000a;
    public static final int attrF = 0x0000000b;
    public static final int attrG = 0x0000000c;
    public static final int attrH = 0x0000000f;
    public static final int attrI = 0x00000010;
    public static final int attrJ = 0x00000011;
    public static final int attrK = 0x00000012;
    public static final int attrL = 0x00000013;
    public static final int attrM = 0x00000014;
    public static final int attrN = 0x0000001a;
    public static final int attrO = 0x0000001b;
    public static final int attrP = 0x0000001c;
    public static final int attrQ = 0x0000001d;
    public static final int attrR = 0x0000001e;
    public static final int attrS = 0x0000001f;
    public static final int attrT = 0x00000020;
    public static final int attrU = 0x00000021;
    public static final int attrV = 0x00000022;
    public static final int attrW = 0x00000023;
    public static final int attrX = 0x00000024;
    public static final int attrY = 0x00000025;
    public static final int attrZ = 0x00000026;
    /**
     * The names ending in 0 are not in value order. attrLowerA0 is 41, while attrLowerC0 through
     * attrLowerQ0 rise from 3 to 50 with gaps.
     */
    public static final int attrLowerA0 = 0x00000029;
    /**
     * attrLowerB and attrLowerF are both 0, and attrLowerZ equals attrLowerH at 2. Two equal
     * values cannot both be case labels in one switch.
     */
    public static final int attrLowerB = 0;
    public static final int attrLowerC0 = 0x00000003;
    public static final int attrLowerD0 = 0x00000004;
    public static final int attrLowerE0 = 0x00000009;
    /**
     * The unsuffixed names from attrLowerF to attrLowerS step by one from 0 to 13.
     */
    public static final int attrLowerF = 0;
    public static final int attrLowerF0 = 0x0000000d;
    public static final int attrLowerG = 1;
    public static final int attrLowerG0 = 0x0000000e;
    public static final int attrLowerH = 2;
    public static final int attrLowerH0 = 0x0000000f;
    public static final int attrLowerI = 3;
    public static final int attrLowerI0 = 0x00000010;
    public static final int attrLowerJ = 4;
    public static final int attrLowerJ0 = 0x00000016;
    public static final int attrLowerK = 5;
    public static final int attrLowerK0 = 0x0000001c;
    public static final int attrLowerL = 6;
    public static final int attrLowerL0 = 0x00000023;
    public static final int attrLowerM = 7;
    public static final int attrLowerM0 = 0x00000026;
    public static final int attrLowerN = 8;
    public static final int attrLowerN0 = 0x0000002a;
    public static final int attrLowerO = 9;
    public static final int attrLowerO0 = 0x0000002d;
    public static final int attrLowerP = 10;
    public static final int attrLowerP0 = 0x00000031;
    public static final int attrLowerQ = 11;
    public static final int attrLowerQ0 = 0x00000032;
    public static final int attrLowerR = 12;
    public static final int attrLowerS = 13;
    public static final int attrLowerZ = 2;

    /**
     * com.RK.voiceover.WaveformSeekBar: 0 played colour, 1 unplayed colour, 2 unplayed alpha (%).
     */
    public static final int[] waveformSeekBarAttrs = com.RK.voiceover.R.styleable.WaveformSeekBar;
    /**
     * com.RK.voiceover.WaveformView: the same three, then 3 text colour and 4 stroke width.
     */
    public static final int[] waveformViewAttrs = com.RK.voiceover.R.styleable.WaveformView;

    /**
     * Each array below lists its elements in ascending order, so an index is a position in that
     * order. The single element here also appears in attrsB0.
     */
    public static final int[] attrsA = new int[]{ 2130969667 };
    /**
     * 52 elements, the longest array here; every element of attrsE also appears in it.
     */
    public static final int[] attrsB0 = new int[]{
        2130968624, 2130968625, 2130968642, 2130968650, 2130968662, 2130968693, 2130968694, 2130968733,
        2130968947, 2130968994, 2130969098, 2130969153, 2130969154, 2130969184, 2130969185, 2130969213,
        2130969260, 2130969570, 2130969604, 2130969616, 2130969618, 2130969619, 2130969620, 2130969636,
        2130969663, 2130969664, 2130969665, 2130969666, 2130969667, 2130969670, 2130969700, 2130969701,
        2130969702, 2130969703, 2130969704, 2130969740, 2130969745, 2130969746, 2130969747, 2130969748,
        2130969750, 2130969751, 2130969752, 2130969818, 2130969819, 2130969824, 2130969955, 2130969988,
        2130970013, 2130970020, 2130970021, 2130970033
    };
    public static final int[] attrsC = new int[]{ 2130969647, 2130969729 };
    public static final int[] attrsD = new int[]{ 16843173, 16843551, 16844359, 2130968633, 2130969264 };
    /**
     * 14 elements, all taken from attrsB0 and kept in the same relative order.
     */
    public static final int[] attrsE = new int[]{
        2130968624, 2130968625, 2130968693, 2130968694, 2130968733, 2130969618, 2130969619, 2130969700,
        2130969701, 2130969702, 2130969703, 2130969704, 2130969988, 2130970013
    };
    public static final int[] attrsR0 = new int[]{
        16842948, 16842987, 16842993, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097,
        2130969276, 2130969669, 2130969767, 2130969782
    };
    /**
     * Eight consecutive values, so index i holds the first value plus i.
     */
    public static final int[] attrsT = new int[]{
        2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145
    };
    public static final int[] attrsU = new int[]{
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969136, 2130969146, 2130969147,
        2130969148, 2130970012
    };
    public static final int[] attrsV = new int[]{
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
        16844048, 16844049, 16844050, 16844051
    };
    /**
     * Shares its first element with attrsD.
     */
    public static final int[] attrsW = new int[]{ 16843173, 16844052 };
    /**
     * 23 elements. Both this array and attrsY hold 2130969741 to 2130969744, which attrsB0 lacks.
     */
    public static final int[] attrsX = new int[]{
        2130968624, 2130968625, 2130968693, 2130968694, 2130968733, 2130968947, 2130969618, 2130969619,
        2130969666, 2130969700, 2130969701, 2130969702, 2130969703, 2130969704, 2130969741, 2130969742,
        2130969743, 2130969744, 2130969745, 2130969747, 2130969955, 2130969988, 2130970013
    };
    /**
     * 42 elements, second in length only to attrsB0.
     */
    public static final int[] attrsY = new int[]{
        2130968624, 2130968625, 2130968642, 2130968693, 2130968694, 2130968733, 2130968947, 2130969098,
        2130969153, 2130969154, 2130969570, 2130969604, 2130969616, 2130969618, 2130969619, 2130969636,
        2130969663, 2130969664, 2130969665, 2130969666, 2130969670, 2130969700, 2130969701, 2130969702,
        2130969703, 2130969704, 2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746,
        2130969747, 2130969748, 2130969750, 2130969751, 2130969818, 2130969819, 2130969955, 2130969988,
        2130970013, 2130970033
    };

    /**
     * The StateView attributes, in the order StateView reads them: 0 content, 1 empty, 2 landing
     * and 3 loading layout.
     */
    public static final int[] stateView = com.RK.voiceover.R.styleable.StateView;
}
