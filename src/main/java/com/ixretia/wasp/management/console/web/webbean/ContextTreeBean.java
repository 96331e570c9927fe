/*
 * Base for context tree beans that share one PackageInfoData per Context: getPackageInfoData
 * returns the stored value, or builds it from the current server's package list and DeployService
 * contexts and stores it for later calls.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.data.PackageInfoData;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.util.ServiceAdministrationHelper;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;

import org.ixretia.wasp.admin.DeployService;

public class ContextTreeBean extends WebBeanImpl {

  /**
   * Context key under which the shared package data is stored.
   */
  public static final String PACKAGE_INFO_DATA = "PACKAGE_INFO_DATA";

  public ContextTreeBean(Context context) {
    super(context);
  }

  /**
   * Adds nothing of its own; subclasses build their trees and then call this.
   */
  protected void initializeBean(Context context, Object parentBean) throws InitializationException {
    super.initializeBean(context, parentBean);
  }

  /**
   * Return package info data (try to get it from session or get new one from service and save into session)
   */
  protected PackageInfoData getPackageInfoData() throws InitializationException {
    context.getHttpSession();
    PackageInfoData packageInfoData = (PackageInfoData) context.getValue(PACKAGE_INFO_DATA);
    if (packageInfoData == null) {
      DeployService deployService = null;
      try {
        Server server = DomainManager.getInstance(context).getCurrentServer();
        deployService = (DeployService) server.getApi(DeployService.class);
        packageInfoData = new PackageInfoData(ServiceAdministrationHelper.getAllPackages(context), deployService.getContexts());
        context.putValue(PACKAGE_INFO_DATA, packageInfoData);
      } catch (Exception e) {
        // Any failure, from the server lookup to the service calls, is wrapped; nothing is stored,
        // so the next call tries again.
        throw new InitializationException(e);
      }
    }
    return packageInfoData;
  }
}
