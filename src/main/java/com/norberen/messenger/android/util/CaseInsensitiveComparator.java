/*
 * Orders strings alphabetically without regard to case, through a raw Comparator whose arguments
 * must both be Strings or a ClassCastException follows.
 */
package com.norberen.messenger.android.util;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator {
    public int compareIgnoreCase(String o1, String o2){
        return o1.compareToIgnoreCase(o2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareIgnoreCase((String)o1,(String)o2);
    }
}
