package com.ixretia.ifwk;

import com.ixretia.ifwk.ifaces.Ifwk;

/**
 * Package-private; other code reaches getNewIfwk through the public IfwkFactory subclass.
 */
abstract class IfwkFactories {

    /**
     * The <code>getNewIfwk</code> is a static method which creates
     * a concrete object implementing <code>Ifwk</code> interface.
     */
    public static Ifwk getNewIfwk()  {
        return new IfwkRunner();
    }

}
