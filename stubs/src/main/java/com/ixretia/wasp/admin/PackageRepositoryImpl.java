// Stand-in for the server core's repository of deployed service packages (registered in the Context as
// "org.ixretia.wasp.admin.PackageRepository"): the packages installed into it, by context.
package com.ixretia.wasp.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageRepository;
import org.ixretia.wasp.dd.DeploymentDescriptor;

public class PackageRepositoryImpl implements PackageRepository {
    private final Map<PackageInfo, DeploymentDescriptor> packages = new LinkedHashMap<>();

    public synchronized PackageInfo[] getPackages(String context) {
        List<PackageInfo> ret = new ArrayList<>();
        for (PackageInfo p : packages.keySet())
            if (context == null ? p.pckg.context == null : context.equals(p.pckg.context)) ret.add(p);
        return ret.toArray(new PackageInfo[0]);
    }

    public synchronized PackageInfo[] getAllPackages() {
        return packages.keySet().toArray(new PackageInfo[0]);
    }

    public synchronized DeploymentDescriptor getPackageDDAsObject(Package pckg) throws PackageException {
        for (Map.Entry<PackageInfo, DeploymentDescriptor> e : packages.entrySet()) {
            Package p = e.getKey().pckg;
            if (same(p.context, pckg.context) && same(p.targetNamespace, pckg.targetNamespace) && same(p.name, pckg.name))
                return e.getValue();
        }
        throw new PackageException("No package " + pckg);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
