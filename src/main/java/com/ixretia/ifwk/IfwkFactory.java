package com.ixretia.ifwk;

/** 
 * The <CODE>IfwkFactory</CODE> is the public factory for new instances of
 * the <CODE>Ifwk</CODE> interface.
 */

public class IfwkFactory extends IfwkFactories {
    
}
