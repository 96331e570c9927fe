/*
 * Integer codes grouped by use: entity kinds, publishing approaches, registry check levels and
 * registry versions. getString names only some of them. The groups reuse the same small numbers,
 * so getString answers by number alone: VERSION_1 and COMMON_REGISTRY_CHECK, both 1, give the same
 * name as UDDI_ORG_BEST_PRACTICE_1_05.
 */
package com.ixretia.wasp.management.console.util.uddi;

import java.io.Serializable;

public class Constants implements Serializable {
    public static final int VOID_ENTITY = 0;
    /**
     * Entity kinds are distinct single bits (2, 4, 8, 16), so several can be OR-ed into one mask;
     * VOID_ENTITY sets no bit.
     */
    public static final int BUSINESS_ENTITY = 1<<1;
    public static final int BUSINESS_SERVICE = 1<<2;
    public static final int BINDING_TEMPLATE = 1<<3;
    public static final int TMODEL = 1<<4;

    public static final int UNSPECIFIED = 0;
    public static final int UDDI_ORG_BEST_PRACTICE_1_05 = 1;
    public static final int UDDI_ORG_BEST_PRACTICE_1_05_EXTENDED = 2;
    public static final int IXRETIA_APPROACH_1_0 = 3;
    public static final int IXRETIA_APPROACH_1_0_EXTENDED = 4;

    public static final int NO_REGISTRY_CHECK = 0;
    public static final int COMMON_REGISTRY_CHECK = 1;
    public static final int EXTENDED_REGISTRY_CHECK = 2;

    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    public static final int VERSION_3 = 3;    

    /**
     * Only 0, 1 and 2 have names here; any other value, such as 3 or 4, returns null.
     */
    public static String getString(int constant) {
        switch (constant) {
            case UNSPECIFIED: return "UNSPECIFIED";
            case UDDI_ORG_BEST_PRACTICE_1_05: return "UDDI_ORG_BEST_PRACTICE_1_05";
            case UDDI_ORG_BEST_PRACTICE_1_05_EXTENDED: return "UDDI_ORG_BEST_PRACTICE_1_05_EXTENDED";
            default: return null;
        }
    }
}
