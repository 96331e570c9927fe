/*
 * Holds option values that the compiler service copies onto each WSDL compiler.
 */
package org.ixretia.wasp.management.services.wsdlc;

public class CompilerSettings {

    public boolean generateAllTypes = false;
    public String outputBackends = null;
    public String iFacePackageName = null;
    public int typesGeneratingMode = 1;

}
