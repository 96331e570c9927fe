/*
 * Puts permission checks in front of the package operations of DeployServiceImpl and keeps an
 * updateable security policy in step with what is deployed. Reads and undeploys first check a
 * permission built from the package's encoded name. Deploy and redeploy go through internalDeploy,
 * which saves the uploaded jar to a temporary file, reads its descriptor to pick a deploy
 * permission, and installs or reinstalls the package. processPackagePerms walks the package, its
 * service instances, endpoints and WSDL operations, and passes each permission to a
 * PermissionProcessor. The same walk runs with a PermissionAdder after an install and with a
 * caching RecursivePermissionRemover around an undeploy.
 */
package com.ixretia.wasp.admin;

import com.garnetor.debug.Category;
import com.ixretia.security.permutil.PermissionAdder;
import com.ixretia.security.permutil.PermissionProcessor;
import com.ixretia.security.permutil.RecursivePermissionRemover;
import com.ixretia.wasp.admin.utils.WsdlHelper;
import com.ixretia.wasp.dd.DescriptorConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.security.perm.DelegatePackagePermission;
import org.ixretia.security.perm.DelegateServiceEndpointPermission;
import org.ixretia.security.perm.DelegateServiceInstancePermission;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.perm.WASPUndeployPermission;
import org.ixretia.security.perm.WSBManagePermission;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSManageACLPermission;
import org.ixretia.security.perm.WSMonitoringPermission;
import org.ixretia.security.perm.WSSecurityMechsPermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.security.PermissionHelper;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;

public class SecureDeployService extends DeployServiceImpl
{

   /**
    * The category is looked up under the parent class's name, so this class logs under that name.
    */
   private static final Category cat = Category
         .getCategory("com.ixretia.wasp.admin.DeployServiceImpl");
   /**
    * If a principal's policy permissions imply this, processPackagePerms adds no per-package
    * grants for it, since it already holds everything.
    */
   private static final Permission ADMIN_PERM = new AllPermission();

   public PackageInfo getPackage(Package pckg)
   {
      // The check runs before the parent is consulted, so a caller without get rights learns
      // nothing about the package.
      checkAccess(new WASPGetPermission(encodePackageName(pckg)));
      return super.getPackage(pckg);
   }

   public PackageInfo findPackage(String targetNamespace, String name, String context)
   {
      // No Package object exists yet, so the name is encoded from context, namespace and name
      // directly.
      checkAccess(new WASPGetPermission(DescriptorConverter.encodeName(context,
            targetNamespace, name)));
      return super.findPackage(targetNamespace, name, context);
   }

   public void getPackageDD(Package pckg, MessageAttachment dd)
         throws PackageException
   {
      checkAccess(new WASPGetPermission(encodePackageName(pckg)));
      // This form always asks the parent for the package 1.0 descriptor namespace.
      super.getPackageDD(pckg, dd, "http://ixretia.com/wasp/package/1.0");

   }

   public void getPackageDD(Package pckg, MessageAttachment dd, String ddNamespace)
         throws PackageException
   {
      checkAccess(new WASPGetPermission(encodePackageName(pckg)));
      super.getPackageDD(pckg, dd, ddNamespace);
   }

   public Package deployPackage(String context, boolean disabled,
         MessageAttachment jar) throws PackageException
   {
      return internalDeploy(context, disabled, jar, false, false);
   }

   public Package deployPackage(String context, String classLoader, boolean disabled,
         org.garnetor.wasp.MessageAttachment jar) throws PackageException
   {
      return deployPackage(context, disabled, jar);
   }

   /**
    * force is passed on only when isRedeploy is true. A first install ignores it.
    */
   private Package internalDeploy(String context, boolean disabled,
         MessageAttachment jar, boolean force, boolean isRedeploy)
         throws PackageException
   {
      // A missing attachment returns null before any permission check or file work.
      if (jar == null)
         return null;
      WASPDeployPermission deployPerm = null;
      File jarFile = null;
      FileOutputStream toStream = null;
      Package result;
      try
      {
         // store the jar to unzip its descriptor
         jarFile = File.createTempFile("wasp_install_", ".jar");
         // This is only a fallback, because the finally block deletes the file explicitly.
         jarFile.deleteOnExit();
         toStream = new FileOutputStream(jarFile);
         byte[] buffer = new byte[1000];
         int length;
         // The stream is copied in 1000-byte chunks until read returns 0 or -1.
         while ((length = jar.getData().read(buffer)) > 0)
            toStream.write(buffer, 0, length);
         // The file is closed before the builder reads it, and the field is nulled so the finally
         // block does not close it twice.
         toStream.close();
         toStream = null;

         Builder builder = Builder.createBuilder();
         DeploymentDescriptor dd = PackageHelper.getDeploymentDescriptorFromJar(builder,
               jarFile);
         Package pckg = new Package(context, dd.getTargetNamespace(), dd.getName());
         // Bit 1 means the descriptor has transports and bit 2 means it has modules. For example,
         // modules without transports give mask 2 and WASPDeployPermission(1), both give mask 3
         // and permission 3, and transports alone or neither give 0.
         int mask = 0;
         mask |= (dd.getTransports().size() > 0 ? 1 : 0);
         mask |= (dd.getModules().size() > 0 ? 2 : 0);
         switch (mask)
         {
         case 0:
         case 1:
            deployPerm = new WASPDeployPermission(0);
            break;
         case 2:
            deployPerm = new WASPDeployPermission(1);
            break;
         case 3:
            deployPerm = new WASPDeployPermission(3);
            break;
         }

         // check permission
         boolean isRealRedeploy = super.getPackage(pckg) != null;
         checkAccess(deployPerm);
         if (isRealRedeploy)
         {
            Permission undeployPerm = new WASPUndeployPermission(
                  encodePackageName(pckg));
            checkAccess(undeployPerm);
         }

         // On a redeploy, grants are added only if no package existed under that name before. A
         // first install always adds them.
         if (isRedeploy)
         {
            result = getPackageRepository().reinstallPackage(context, disabled, jarFile,
                  force);
            if (!isRealRedeploy)
               deployPackageAddPerms(result);
         }
         else
         {
            result = getPackageRepository().installPackage(context, disabled, jarFile);
            deployPackageAddPerms(result);
         }
      }
      catch (DeploymentException e)
      {
         // Descriptor and I/O failures both reach the caller as PackageException, with the nested
         // exception's text in the message.
         throw new PackageException(
               "Unable to create a new deployment descriptor builder, nested exception:\n"
                     + e);
      }
      catch (IOException e)
      {
         throw new PackageException(
               "Unable to create a new deployment descriptor builder, nested exception:\n"
                     + e);
      }
      finally
      {
         // Cleanup errors are swallowed so they cannot replace the result or the exception already
         // in flight.
         try
         {
            if (toStream != null)
               toStream.close();
         }
         catch (Exception e)
         {
            // do nothing
         }
         try
         {
            if (jarFile != null)
               jarFile.delete();
         }
         catch (Exception e)
         {
            // do nothing
         }
      }
      return result;
   }

   public void undeployPackage(Package pckg, boolean force) throws PackageException
   {
      // remove permissions
      Permission perm = new WASPUndeployPermission(encodePackageName(pckg));
      // The undeploy permission is checked before anything is changed.
      checkAccess(perm);

      RecursivePermissionRemover remover = new RecursivePermissionRemover();
      // With a cache set, the remover collects its actions. The walk reads the package's info and
      // descriptor from the repository, so it runs while the package is still installed, and the
      // collected removals are applied only after the parent undeploys.
      remover.cacheActions(new LinkedList());
      processPackagePerms(pckg, remover);
      // * do the undeployment
      super.undeployPackage(pckg, force);
      // * update policy
      UpdateablePolicy updateablePolicy = UpdateablePolicy.getUpdateablePolicy();
      // Without an updateable policy, the collected removals are dropped.
      if (updateablePolicy != null)
      {
         remover.processCache(updateablePolicy, null);
         updateablePolicy.refresh();
      }
   }

   public Package redeployPackage(String context, boolean disabled,
         MessageAttachment jar, boolean force) throws PackageException
   {
      return internalDeploy(context, disabled, jar, force, true);
   }

   public void getPackage(Package pckg, MessageAttachment jar) throws PackageException
   {
      checkAccess(new WASPGetPermission(encodePackageName(pckg)));
      super.getPackage(pckg, jar);
   }

   /**
    * Returns the first WASPPrincipal among the invoker principals. It returns null when there is
    * no iterator or no such principal.
    */
   protected WASPPrincipal getCurrentPrincipal()
   {
      Iterator iterator = WaspSecurity.getInvokerPrincipals();
      if (iterator == null)
         return null;
      while (iterator.hasNext())
      {
         Principal principal = (Principal)iterator.next();
         if (principal instanceof WASPPrincipal)
            return (WASPPrincipal)principal;
      }
      return null;
   }

   protected void deployPackageAddPerms(Package pckg) throws PackageException
   {
      // Grants for a newly installed package go to the current principal through the shared walk.
      processPackagePerms(pckg, new PermissionAdder());
   }

   protected void addPackagePermissions(Package pckg, PermissionProcessor processor,
         UpdateablePolicy policy, Principal principal)
   {
      String pckgName = PermissionHelper.getPackageId(pckg);
      // Package-level permissions for get, undeploy and delegate are all keyed on the
      // PermissionHelper package id.
      processor.process(policy, null, principal, new WASPGetPermission(pckgName));
      processor.process(policy, null, principal, new WASPUndeployPermission(pckgName));
      processor
            .process(policy, null, principal, new DelegatePackagePermission(pckgName));
   }

   protected void addServiceInstancePermissions(String packageContext,
         Collection serviceInstances, PermissionProcessor processor,
         UpdateablePolicy policy, Principal principal)
   {
      // A null or empty collection adds nothing.
      if (serviceInstances == null || serviceInstances.size() <= 0)
         return;
      for (Iterator iterator = serviceInstances.iterator(); iterator.hasNext();)
      {
         ServiceInstance ddServiceInstance = (ServiceInstance)iterator.next();
         // Instance ids combine the package context with the descriptor's service instance.
         String id = PermissionHelper.getServiceInstanceId(packageContext,
               ddServiceInstance);
         processor.process(policy, null, principal, new WSConfigPermission(id, 3));
         processor.process(policy, null, principal, new WSStatePermission(id, 31));
         processor.process(policy, null, principal,
               new DelegateServiceInstancePermission(id));
      }
   }

   protected void addServiceBindingsPermissions(DeploymentDescriptor dd,
         String packageContext, Collection serviceBindings,
         PermissionProcessor processor, UpdateablePolicy policy, Principal principal)
   {
      if (serviceBindings == null || serviceBindings.size() == 0)
         return;
      for (Iterator iterator = serviceBindings.iterator(); iterator.hasNext();)
      {
         ServiceEndpoint ddService = (ServiceEndpoint)iterator.next();
         // The endpoint id is used for every endpoint permission and as the prefix of every invoke
         // permission below.
         String bindingId = PermissionHelper.getServiceEndpointId(packageContext,
               ddService);
         processor.process(policy, null, principal, new WSConfigPermission(bindingId,
               3));
         processor.process(policy, null, principal, new WSMonitoringPermission(
               bindingId, 15));
         processor.process(policy, null, principal, new WSManageACLPermission(
               bindingId));
         processor.process(policy, null, principal, new WSBManagePermission(bindingId));
         processor.process(policy, null, principal, new WSSecurityMechsPermission(
               bindingId, 3));
         processor.process(policy, null, principal,
               new DelegateServiceEndpointPermission(bindingId));

         // Failure to read the WSDL is logged and the loop moves on to the next endpoint. The
         // endpoint-level permissions processed above stay in place, and only the invoke
         // permissions for this endpoint are skipped.
         try
         {
            QName[] ops = getWsdlOperations(dd, ddService);
            addMethodsPermissions(bindingId, ops, processor, policy, principal);
         }
         catch (Throwable e)
         {
            cat.error(
                  "Unable to set permission for methods: (context=" + packageContext
                        + " serviceBinding=" + bindingId + ")", e);
         }
      }
   }

   protected void addMethodsPermissions(String bindingId, QName[] ops,
         PermissionProcessor processor, UpdateablePolicy policy, Principal principal)
   {
      for (int o = 0; o < ops.length; o++)
      {
         QName op = ops[o];
         // One WSInvokePermission is produced per WSDL operation, keyed by the operation's
         // namespace and local name.
         String methodId = PermissionHelper.getMethodId(op.getNamespaceURI(),
               op.getLocalPart());
         processor.process(policy, null, principal, new WSInvokePermission(bindingId,
               methodId));
      }
   }

   /**
    * Assumes the descriptor location ends with WASP-INF/package.xml, which is 20 characters. That
    * suffix is cut off and the WSDL path is appended, so "base/WASP-INF/package.xml" with URI
    * "svc.wsdl" becomes "base/WASP-INF/wsdl/svc.wsdl". A location shorter than 20 characters makes
    * substring throw.
    */
   protected QName[] getWsdlOperations(DeploymentDescriptor dd, ServiceEndpoint ddService)
   {
      final String ddLocation = dd.getLocation();
      final int locationLength = ddLocation.length();
      final int suffixLength = "WASP-INF/package.xml".length();
      String wsdlLocation = ddLocation.substring(0, locationLength - suffixLength)
            + "WASP-INF/wsdl" + "/" + ddService.getWsdlURI();
      return WsdlHelper.getWsdlOperations(null, wsdlLocation);
   }

   protected void processPackagePerms(Package pckg, PermissionProcessor processor)
         throws PackageException
   {
      // A null package, a missing principal, or a missing or non-updatable policy each make the
      // walk a no-op, so nothing is granted or removed.
      if (pckg == null)
         return;

      UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
      Principal principal = getCurrentPrincipal();
      if (principal == null)
         return;
      if (policy == null || !policy.isUpdatable())
         return;

      PermissionCollection perms = policy.getPrincipalPermissions(null, principal);
      // The admin shortcut applies only when adding. A removal walk still runs for an admin
      // principal.
      if (perms.implies(ADMIN_PERM) && processor instanceof PermissionAdder)
         return;

      // * add main permission
      addPackagePermissions(pckg, processor, policy, principal);

      // package context
      String packageContext;
      // If the repository knows the package but its info has a null pckg, the context becomes
      // null. Otherwise the caller's pckg.context is used.
      PackageInfo info = super.getPackage(pckg);
      if (info != null)
         packageContext = (info.pckg == null) ? null : pckg.context;
      else
         packageContext = pckg.context;

      // * add permissions for service instances and bindings
      DeploymentDescriptor dd = getPackageRepository().getPackageDDAsObject(pckg);
      if (dd != null)
      {
         // Endpoints are processed only inside this branch, so a descriptor whose service-instance
         // map is null gets no endpoint or invoke permissions either.
         Map serviceInstancesMap = dd.getServiceInstances();
         if (serviceInstancesMap != null)
         {
            Collection serviceInstances = serviceInstancesMap.values();
            // * add permissions for service instances
            addServiceInstancePermissions(packageContext, serviceInstances, processor,
                  policy, principal);
            Map servicesMap = dd.getServiceEndpoints();
            if (servicesMap != null)
            {
               Collection services = servicesMap.values();
               // * add permissions for service endpoints (bindings)
               addServiceBindingsPermissions(dd, packageContext, services, processor,
                     policy, principal);
            }
         }
      }
      else
      {
         // Only the package-level permissions above apply when no descriptor can be loaded.
         cat.warn("Unable to get deployment descriptor for package: " + pckg);
      }
      // The policy is refreshed after every completed walk, including one for a descriptor that
      // could not be loaded.
      policy.refresh();
   }

   /**
    * Every permission check in the class goes through this one method, so a subclass can change
    * how access is checked in a single place.
    */
   protected void checkAccess(Permission perm)
   {
      WaspSecurity.checkPermission(perm);
   }
}
