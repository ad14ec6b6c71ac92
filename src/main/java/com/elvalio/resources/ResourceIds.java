package com.elvalio.resources;

// Arrays of resource ids used by the app's resources.
public final class ResourceIds
{
    public static final int[] pairIds;
    public static final int[] attrIds;
    
    static {
        // Filled once when the class loads; the arrays stay reachable and writable through these
        // fields.
        pairIds = new int[] { 2130771968, 2130771969 };
        attrIds = new int[] { 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976 };
    }
}
