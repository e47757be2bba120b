/*
 * Gives each integer id a lasting color resource, handing out the ten GroupColor values in order
 * to ids as they are first seen and starting again after the tenth.
 */
package com.norberen.messenger.android.util;

import com.norberen.messenger.android.R;

import java.util.HashMap;

public class ColorAssigner {
    /**
     * Starts at -1 so that the first pre-increment yields index 0, which is Teal.
     */
    private int nextIndex = -1;
    private final HashMap<Integer,GroupColor> colorsById = new HashMap<Integer, GroupColor>();

    public enum GroupColor {
        Teal(R.color.group_teal),
        DarkGreen(R.color.group_dark_green),
        DarkRed(R.color.group_dark_red),
        Purple(R.color.group_purple),
        Brown(R.color.group_brown),
        Orange(R.color.group_orange),
        LightGreen(R.color.group_light_green),
        DarkYellow(R.color.group_dark_yellow),
        Tan(R.color.group_tan),
        Cyan(R.color.group_cyan);

        private int colorResId;

        GroupColor(int colorResId) {
            this.colorResId = colorResId;
        }

        public static GroupColor ofIndex(int i){
            return i>=0 && i<values().length ? values()[i] : Teal;
        }

        public int getColorResId() {
            return colorResId;
        }
    }

    public int getColorResource(int id) {
        GroupColor ret = colorsById.get(id);
        if (ret==null){
            // Example: the eleventh new id gets 10 % 10 = 0 and so Teal again; if the counter
            // overflows to a negative value, ofIndex falls back to Teal.
            ret = GroupColor.ofIndex(++nextIndex%10);
            colorsById.put(id,ret);
        }
        return ret.getColorResId();
    }
}
