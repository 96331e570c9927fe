/*
 * Holds a package picked for undeployment along with a flag marking it as dependant, which starts
 * false until set.
 */
package com.ixretia.wasp.management.console.web.data;

public class UndeployPackageData {
    private org.ixretia.wasp.admin.Package pckg;
    private boolean dependant = false;


    public org.ixretia.wasp.admin.Package getPckg() {
        return pckg;
    }

    public void setPckg(org.ixretia.wasp.admin.Package pckg) {
        this.pckg = pckg;
    }

    public boolean isDependant() {
        return dependant;
    }

    public void setDependant(boolean dependant) {
        this.dependant = dependant;
    }


}
