/*
 * Identifies a deployed package by three public fields. It defines no equals or hashCode, so two
 * instances naming the same package are equal only when they are the same object.
 */
package org.ixretia.wasp.admin;

/**
 * Names a deployed package: its context, target namespace and name.
 */
public class Package {
    public String context;
    public String targetNamespace;
    public String name;

    public Package() {
    }

    public Package(String context, String targetNamespace, String name) {
        this.context = context;
        this.targetNamespace = targetNamespace;
        this.name = name;
    }

    /**
     * A null field prints as the text null, as in Package[null, ns, pkg].
     */
    public String toString() {
        return "Package[" + context + ", " + targetNamespace + ", " + name + "]";
    }
}
