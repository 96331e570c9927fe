/*
 * Makes the deploy administration service of 4.0 and 4.5 servers usable through the current
 * DeployService interface, and reaches newer servers directly. Each lookup overload picks an
 * endpoint path from the source version and creates a ServiceClient for it. For 4.0 and 4.5 it
 * builds a typed proxy, checks it, and wraps it in a wrapper that forwards most calls. The wrapper
 * keeps the ServiceClient so later security settings reach the same client. When a caller asks for
 * a descriptor namespace the old server cannot produce, the wrapper fetches an older form and
 * rewrites it through convertToPreferred.
 */
package com.ixretia.wasp.admin.old;

import com.ixretia.wasp.bc.Converted;
import com.ixretia.wasp.bc.Convertor;
import com.ixretia.wasp.dd.DeploymentDescriptorImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.util.Map;

import org.garnetor.security.Credentials;
import org.garnetor.wasp.MessageAttachment;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.Writer;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

public class DeployServiceConvertor implements Convertor {

	private final static String DEPLOY_ENDPOINT_40 = "/admin/DeployService";

	/**
	 * The 4.5 and 4.6 paths are the same string, so the two versions differ only in which proxy
	 * interface is built and whether it is wrapped.
	 */
	private final static String DEPLOY_ENDPOINT_45 = "/mgmt/DeployService";

	/**
	 * Used for every source version other than "4.0" and "4.5", including null.
	 */
	private final static String DEPLOY_ENDPOINT_46 = "/mgmt/DeployService";

	/**
	 * Three upgrade pairs: 4.0 to 4.5, 4.0 to 4.6 and 4.5 to 4.6. Each entry reports the endpoint
	 * of its source version, so both 4.0 entries point at the /admin path.
	 */
	private SysServiceItem[] conversionTable = new SysServiceItem[] {
			new SysServiceItem() {
				public String getServiceName() {
					return "Deploy";
				}

				public String getSourceVersion() {
					return "4.0";
				}

				public String getTargetVersion() {
					return "4.5";
				}

				public String getServiceEndpoint() {
					return DEPLOY_ENDPOINT_40;
				}
			}, new SysServiceItem() {
				public String getServiceName() {
					return "Deploy";
				}

				public String getSourceVersion() {
					return "4.0";
				}

				public String getTargetVersion() {
					return "4.6";
				}

				public String getServiceEndpoint() {
					return DEPLOY_ENDPOINT_40;
				}
			}, new SysServiceItem() {
				public String getServiceName() {
					return "Deploy";
				}

				public String getSourceVersion() {
					return "4.5";
				}

				public String getTargetVersion() {
					return "4.6";
				}

				public String getServiceEndpoint() {
					return DEPLOY_ENDPOINT_45;
				}
			} };

	/**
	 * Only sourceVersion picks the branch. For "4.0" and "4.5" a null proxy becomes a
	 * LookupException and a non-null one is wrapped. Any other value, null included, gets the 4.6
	 * endpoint, and that proxy is returned as it is.
	 */
	public Object lookup(final String serviceName,
			final String serverURL, final String sourceVersion,
			final String requestedVersion, Map lookupParams)
			throws IllegalArgumentException, LookupException {

		// Calling equals on the literal means a null sourceVersion falls through to the last
		// branch instead of throwing.
		if ("4.0".equals(sourceVersion)) {
			DeployService40 ds40 = null;

			ServiceClient sc = ServiceClient.create(
					serverURL + DEPLOY_ENDPOINT_40, lookupParams);
			ds40 = (DeployService40) sc
					.createProxy(DeployService40.class);

			if (ds40 == null) {
				throw new LookupException(
						"Lookup failed, the returned proxy is null");
			}

			// The wrapper receives the same ServiceClient that created the proxy, so credentials
			// set on the wrapper apply to this proxy's calls.
			return new DeployServiceWrapper(this, ds40, sc);
		} else if ("4.5".equals(sourceVersion)) {
			DeployService45 ds45 = null;

			ServiceClient sc = ServiceClient.create(
					serverURL + DEPLOY_ENDPOINT_45, lookupParams);
			ds45 = (DeployService45) sc
					.createProxy(DeployService45.class);

			if (ds45 == null) {
				throw new LookupException(
						"Lookup failed, the returned proxy is null");
			}

			return new DeployService45Wrapper(this, ds45, sc);
		} else {
			ServiceClient sc = ServiceClient.create(
					serverURL + DEPLOY_ENDPOINT_46, lookupParams);
			return (DeployService) sc.createProxy(DeployService.class);
		}
	}

	/**
	 * Same version routing as the overload above, except that ServiceClient.create is called
	 * without lookup parameters.
	 */
	public Object lookup(final String serviceName,
			final String serverURL, final String sourceVersion,
			final String requestedVersion) throws IllegalArgumentException,
			LookupException {

		if ("4.0".equals(sourceVersion)) {
			DeployService40 ds40 = null;

			ServiceClient sc = ServiceClient.create(serverURL
					+ DEPLOY_ENDPOINT_40);
			ds40 = (DeployService40) sc
					.createProxy(DeployService40.class);

			if (ds40 == null) {
				throw new LookupException(
						"Lookup failed, the returned proxy is null");
			}

			return new DeployServiceWrapper(this, ds40, sc);
		} else if ("4.5".equals(sourceVersion)) {
			DeployService45 ds45 = null;

			ServiceClient sc = ServiceClient.create(serverURL
					+ DEPLOY_ENDPOINT_45);
			ds45 = (DeployService45) sc
					.createProxy(DeployService45.class);

			if (ds45 == null) {
				throw new LookupException(
						"Lookup failed, the returned proxy is null");
			}

			return new DeployService45Wrapper(this, ds45, sc);
		} else {
			ServiceClient sc = ServiceClient.create(serverURL
					+ DEPLOY_ENDPOINT_46);
			return (DeployService) sc.createProxy(DeployService.class);
		}
	}

	/**
	 * Returns the field itself, not a copy, so a caller that changes the array changes this
	 * convertor's table.
	 */
	public SysServiceItem[] getMaintainedServiceItems() {
		return conversionTable;
	}

	/**
	 * Presents a 4.0 proxy as the current DeployService. Methods that take the newer attachment
	 * type hand the 4.0 service an adapter around it. Redeploy and getSystemContext always throw
	 * UnsupportedOperationException.
	 */
	static class DeployServiceWrapper implements
			org.ixretia.wasp.admin.DeployService, Converted {

		private Convertor convertor;

		private DeployService40 ds40;

		private ServiceClient sc;

		public Convertor getConvertor() {
			return this.convertor;
		}

		/**
		 * Acts on the stored ServiceClient rather than on the proxy, so it affects every later
		 * call made through ds40.
		 */
		public void setCredentials(Credentials[] credentials) {
			WaspSecurity.setCredentials(sc, credentials);
		}

		public void setInitiatingProvider(String providerName)
				throws NoSuchProviderException {
			WaspSecurity.setInitiatingProvider(sc, providerName);
		}

		public ServiceClient getServiceClient() {
			return sc;
		}

		public DeployServiceWrapper(Convertor convertor,
				DeployService40 ds40, ServiceClient sc) {
			this.convertor = convertor;
			this.ds40 = ds40;
			this.sc = sc;
		}

		public String[] getContexts() {
			return ds40.getContexts();
		}

		public PackageInfo[] getAllPackages() {
			return ds40.getAllPackages();
		}

		public PackageInfo[] getPackages(String context) {
			return ds40.getPackages(context);
		}

		public PackageInfo getPackage(Package pckg) {
			return ds40.getPackage(pckg);
		}

		public PackageInfo findPackage(String targetNamespace, String name,
				String context) {
			return ds40.findPackage(targetNamespace, name, context);
		}

		/**
		 * The adapter forwards setData to dd, so whatever the 4.0 service writes ends up in the
		 * caller's attachment.
		 */
		public void getPackageDD(Package pckg,
				org.garnetor.wasp.types.MessageAttachment dd)
				throws PackageException {
			ds40.getPackageDD(pckg, new MsgAttachment40From45(dd));
		}

		/**
		 * A null or 1.0 namespace is fetched as is. For 1.1, 1.2, 1.3 and latest, the 1.0 form is
		 * fetched into dd, read back, rewritten, and set on dd again. For example, with ".../1.2"
		 * the converted stream replaces the 1.0 data in dd. Any other namespace throws
		 * PackageException.
		 */
		public void getPackageDD(Package pckg,
				org.garnetor.wasp.types.MessageAttachment dd,
				String ddNamespace) throws PackageException {

			if (ddNamespace == null
					|| ddNamespace.equals("http://ixretia.com/wasp/package/1.0")) {
				ds40.getPackageDD(pckg, new MsgAttachment40From45(dd));

			} else if (ddNamespace.equals("http://ixretia.com/wasp/package/1.1")
					|| ddNamespace.equals("http://ixretia.com/wasp/package/1.2")
					|| ddNamespace.equals("http://ixretia.com/wasp/package/1.3")
					|| ddNamespace.equals("http://ixretia.com/wasp/package/latest")) {

				MsgAttachment40From45 msgAttach40 = new MsgAttachment40From45(
						dd);

				// Because the adapter delegates to dd, the 1.0 descriptor is stored in dd first.
				// The setData call further down then overwrites it with the converted form.
				ds40.getPackageDD(pckg, msgAttach40);

				InputStream is;
				try {
					is = msgAttach40.getData();
				} catch (IOException e) {
					throw new PackageException("Can't get package", e);
				}

				// A null stream after the fetch is taken to mean the package is absent.
				if (is == null) {
					throw new PackageException(
							"Specified package doesn't exist");
				}

				try {
					InputStream converted = convertToPreferred(is, ddNamespace);
					// convertToPreferred signals every failure by returning null. This check turns
					// that into an IOException, which the catch below reports as PackageException.
					if (converted == null) {
						throw new IOException("Deployment descriptor conversion produced no data");
					}
					dd.setData(converted);
				} catch (IOException e) {
					throw new PackageException(
							"Unable to convert deployment descriptor to version "
									+ "http://ixretia.com/wasp/package/1.1");
				}
			} else {
				throw new PackageException("Deployment descriptor namespace "
						+ ddNamespace + " is not supported");
			}
		}

		public Package deployPackage(String context, String classLoader,
				boolean disabled, MessageAttachment jar)
				throws PackageException {
			return ds40.deployPackage(context, classLoader, disabled, jar);
		}

		/**
		 * The 4.0 operation takes a class loader name and the old attachment type, so this
		 * overload passes null for the former and wraps the jar for the latter.
		 */
		public Package deployPackage(String context, boolean disabled,
				org.garnetor.wasp.types.MessageAttachment jar)
				throws PackageException {
			return ds40.deployPackage(context,
					null, disabled, new MsgAttachment40From45(jar));
		}

		public void undeployPackage(Package pckg, boolean force)
				throws PackageException {
			ds40.undeployPackage(pckg, force);
		}

		/**
		 * Fails locally, before any request goes to the server.
		 */
		public Package redeployPackage(String context, boolean disabled,
				org.garnetor.wasp.types.MessageAttachment jar, boolean force)
				throws PackageException {
			throw new UnsupportedOperationException(
					"The version of Ixretia Server you try to connect"
					+ " doesn't support the redeploy operation");
		}

		/**
		 * The jar content reaches the caller's attachment through the adapter's setData.
		 */
		public void getPackage(Package pckg,
				org.garnetor.wasp.types.MessageAttachment jar)
				throws PackageException {
			ds40.getPackage(pckg, new MsgAttachment40From45(jar));
		}

		public String getSystemContext() {
			throw new UnsupportedOperationException(
					"The version of Ixretia Server you try to connect"
					+ " doesn't support the SystemContext operation");
		}

	}

	/**
	 * Presents a 4.5 proxy as the current DeployService. The 4.5 service already takes the newer
	 * attachment type, so most calls forward unchanged, including redeploy. Only getSystemContext
	 * throws.
	 */
	static class DeployService45Wrapper implements
			org.ixretia.wasp.admin.DeployService, Converted {

		private Convertor convertor;

		private DeployService45 ds45;

		private ServiceClient sc;

		public Convertor getConvertor() {
			return this.convertor;
		}

		public void setCredentials(Credentials[] credentials) {
			WaspSecurity.setCredentials(sc, credentials);
		}

		public void setInitiatingProvider(String providerName)
				throws NoSuchProviderException {
			WaspSecurity.setInitiatingProvider(sc, providerName);
		}

		public ServiceClient getServiceClient() {
			return sc;
		}

		public DeployService45Wrapper(Convertor convertor,
				DeployService45 ds45, ServiceClient sc) {
			this.convertor = convertor;
			this.ds45 = ds45;
			this.sc = sc;
		}

		public String[] getContexts() {
			return ds45.getContexts();
		}

		public PackageInfo[] getAllPackages() {
			return ds45.getAllPackages();
		}

		public PackageInfo[] getPackages(String context) {
			return ds45.getPackages(context);
		}

		public PackageInfo getPackage(Package pckg) {
			return ds45.getPackage(pckg);
		}

		public PackageInfo findPackage(String targetNamespace, String name,
				String context) {
			return ds45.findPackage(targetNamespace, name, context);
		}

		public void getPackageDD(Package pckg,
				org.garnetor.wasp.types.MessageAttachment dd)
				throws PackageException {
			ds45.getPackageDD(pckg, dd);
		}

		/**
		 * For null, 1.0 or 1.1 the server is asked directly, with the namespace passed along. For
		 * 1.2, 1.3 and latest the 1.1 form is fetched and converted to the requested namespace.
		 * Any other namespace throws PackageException.
		 */
		public void getPackageDD(Package pckg,
				org.garnetor.wasp.types.MessageAttachment dd,
				String ddNamespace) throws PackageException {

			if (ddNamespace == null
					|| ddNamespace.equals("http://ixretia.com/wasp/package/1.0")
					|| ddNamespace.equals("http://ixretia.com/wasp/package/1.1")) {
				ds45.getPackageDD(pckg, dd, ddNamespace);

			} else if (ddNamespace.equals("http://ixretia.com/wasp/package/1.2")
					|| ddNamespace.equals("http://ixretia.com/wasp/package/1.3")
					|| ddNamespace.equals("http://ixretia.com/wasp/package/latest")) {

				// A separate attachment receives the 1.1 form, so dd is written only once, with
				// the converted data.
				org.garnetor.wasp.types.MessageAttachment msga = new org.garnetor.wasp.types.MessageAttachment();
				ds45.getPackageDD(pckg, msga,
						"http://ixretia.com/wasp/package/1.1");

				InputStream is;
				try {
					is = msga.getData();
				} catch (IOException e) {
					throw new PackageException("Can't get package", e);
				}

				if (is == null) {
					throw new PackageException(
							"Specified package doesn't exist");
				}

				try {
					// A null result means parsing, the cast or writing failed inside
					// convertToPreferred.
					InputStream converted = convertToPreferred(is, ddNamespace);
					if (converted == null) {
						throw new IOException("Deployment descriptor conversion produced no data");
					}
					dd.setData(converted);
				} catch (IOException e) {
					throw new PackageException(
							"Unable to convert deployment descriptor to version "
									+ "http://ixretia.com/wasp/package/1.1");
				}

			} else {
				throw new PackageException("Deployment descriptor namespace "
						+ ddNamespace + " is not supported");
			}
		}

		public Package deployPackage(String context, String classLoader,
				boolean disabled, MessageAttachment jar)
				throws PackageException {
			return ds45.deployPackage(context, classLoader, disabled, jar);
		}

		public Package deployPackage(String context, boolean disabled,
				org.garnetor.wasp.types.MessageAttachment jar)
				throws PackageException {
			// The 4.5 service has this two-flag overload itself, so no class loader is supplied
			// here.
			return ds45.deployPackage(context, disabled, jar);
		}

		public void undeployPackage(Package pckg, boolean force)
				throws PackageException {
			ds45.undeployPackage(pckg, force);
		}

		public Package redeployPackage(String context, boolean disabled,
				org.garnetor.wasp.types.MessageAttachment jar, boolean force)
				throws PackageException {
			return ds45.redeployPackage(context, disabled, jar, force);
		}

		public void getPackage(Package pckg,
				org.garnetor.wasp.types.MessageAttachment jar)
				throws PackageException {
			ds45.getPackage(pckg, jar);
		}

		public String getSystemContext() {
			throw new UnsupportedOperationException(
					"The version of Ixretia Server you try to connect"
					+ " doesn't support the SystemContext operation");
		}

	}

	// Presents a new-style attachment as the old 4.0 attachment type.
	static class MsgAttachment40From45 extends MessageAttachment {

		private org.garnetor.wasp.types.MessageAttachment newMessageAttachment;

		public InputStream getData() throws IOException {
			return newMessageAttachment.getData();
		}

		public void setData(InputStream attachmentStream) throws IOException {
			newMessageAttachment.setData(attachmentStream);
		}

		public String getContentType() throws IOException {
			return newMessageAttachment.getContentType();
		}

		public void setContentType(String contentType) throws IOException {
			newMessageAttachment.setContentType(contentType);
		}

		public String getContentId() throws IOException {
			return newMessageAttachment.getContentId();
		}

		public void setContentId(String contentId) throws IOException {
			newMessageAttachment.setContentId(contentId);
		}

		public String getContentLocation() throws IOException {
			return newMessageAttachment.getContentLocation();
		}

		public void setContentLocation(String contentLocation)
				throws IOException {
			newMessageAttachment.setContentLocation(contentLocation);
		}

		public void setAttachment(org.garnetor.wasp.types.MessageAttachment attachment) {
			newMessageAttachment.setAttachment(attachment);
		}

		/**
		 * Stores the wrapped attachment without checking it. With null, the first accessor call
		 * throws NullPointerException.
		 */
		public MsgAttachment40From45(
				org.garnetor.wasp.types.MessageAttachment newMessageAttachment) {
			this.newMessageAttachment = newMessageAttachment;
		}

	}

	protected static InputStream convertToPreferred(InputStream in,
			String ddNamespace) {
		ByteArrayInputStream pipe = null;
		try {
			Builder builder = Builder.createBuilder();
			builder
					.setResolvingMode(0);
			DeploymentDescriptor dd = builder.read(
					"http://wasp", in);
			// Forcing namespace
			((DeploymentDescriptorImpl) dd)
					.setRequiredNamespace(ddNamespace);
			Writer writer = Writer.createWriter();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writer.write(dd, out);
			// pipe is assigned only after the write completes, so an exception thrown part-way
			// leaves it null rather than returning partial output.
			pipe = new ByteArrayInputStream(out
					.toByteArray());
		} catch (Exception ignore) {
		}
		return pipe;
	}
}
