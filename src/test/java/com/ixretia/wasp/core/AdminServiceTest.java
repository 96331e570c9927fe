/*
 * Starts a server once from Http.home and drives its management service through an AdminService
 * client proxy: service instance states, preference groups, message size limits, performance and
 * throughput counters, the file system service, and interceptor chains with debugging. Each effect
 * is checked with a raw SOAP post, whose HTTP status shows whether the call went through. Most
 * tests publish their own PingServiceImpl under a separate path, such as /limited, /guarded,
 * /counted or /edited, so the interceptor settings of one test do not reach another.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.admin.interceptor.MsgSizeCheckerInterceptorConfigHelper;
import com.ixretia.wasp.management.services.filesystem.config.FileSystemConfig;
import com.ixretia.wasp.mgmt.preferences.PreferencesHelper;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.ixretia.wasp.Wasp;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.InterceptorInfo;
import org.ixretia.wasp.admin.PingService;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointPerformanceLog;
import org.ixretia.wasp.admin.ServiceEndpointThroughputLog;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The management service of the server start, through a client proxy. */
class AdminServiceTest {
    /**
     * Temporary server home, read back to check what was saved to conf/server.xml.
     */
    static Path home;
    static String base;
    static AdminService admin;

    /**
     * A SOAP call of PingService.isAlive. It is all ASCII, so its length in chars equals its UTF-8
     * byte count, which the size limits and throughput counts below depend on.
     */
    static final String PING = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + "<isAlive xmlns=\"urn:org.ixretia.wasp.admin.PingService\"/></soap:Body></soap:Envelope>";

    @BeforeAll
    static void start() throws Exception {
        home = Http.home();
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        admin = (AdminService) Registry.lookup(base + "/admin/AdminService", AdminService.class);
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    /** The status of a SOAP POST. */
    static String soap(String url, String body) throws Exception {
        // Only the response code is read, so a refused call shows up as its status, e.g. "503" or
        // "500", and not as an exception.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.getOutputStream().write(body.getBytes("UTF-8"));
        return String.valueOf(c.getResponseCode());
    }

    static ServiceInstance instance(String path) throws Exception {
        // Matches on the path of each instance's first endpoint and returns null when no instance
        // has that path.
        for (ServiceInstanceInfo i : admin.getServiceInstances()) {
            ServiceEndpoint e = admin.getServiceInstanceEndpoints(i.serviceInstance)[0].serviceEndpoint;
            if (e.path.equals(path)) return i.serviceInstance;
        }
        return null;
    }

    @Test
    void servicesAreListedAndDisabledAndEnabled() throws Exception {
        ServiceInstance ping = instance("/PingService/");
        assertNotNull(ping);
        // Checks the state code the instance reports right after the start, before any disable.
        assertEquals(4, admin.getServiceInstance(ping).state);
        assertTrue(Arrays.asList(admin.getEndpointOperations("/PingService/")).contains("isAlive"));
        PingService client = (PingService) Registry.lookup(base + "/PingService/", PingService.class);
        // After the disable, command 32 reads state 1 and a raw call gets 503; the proxy made
        // before the disable works again after the enable.
        admin.disableServiceInstance(ping);
        assertEquals(1, admin.serviceInstanceStateControl(ping, 32));
        assertEquals("503", soap(base + "/PingService/", PING));
        admin.enableServiceInstance(ping);
        assertTrue(client.isAlive());
        // Command 3 is refused with AdminServiceException.
        assertThrows(AdminServiceException.class, () -> admin.serviceInstanceStateControl(ping, 3));
    }

    @Test
    void preferencesAreReadAndChanged() throws Exception {
        // Reads the FileSystem group as a bean, changes the default user quota's file count from
        // 500 to 7, writes it back, and reads it again to see the change kept.
        FileSystemConfig fs = (FileSystemConfig) PreferencesHelper.getPreferenceBeanByName(admin, "FileSystem");
        assertEquals(500, fs.getDefaultUserQuota().getMaxFiles());
        fs.getDefaultUserQuota().setMaxFiles(7);
        PreferencesHelper.setPreferences(admin, fs);
        fs = (FileSystemConfig) PreferencesHelper.getPreferenceBeanByName(admin, "FileSystem");
        assertEquals(7, fs.getDefaultUserQuota().getMaxFiles());
        // A PrefsMetadata that carries only a name is refused when used to fetch preferences.
        PrefsMetadata unknown = new PrefsMetadata();
        unknown.name = "FileSystem";
        assertThrows(AdminServiceException.class, () -> admin.getPreferences(unknown));
    }

    @Test
    void tooLargeRequestsAreRefused() throws Exception {
        // As the asserts show, command 32 returns -1 before any limit is set, and command 128 with
        // a value returns that value.
        ServiceEndpoint ep = new ServiceEndpoint("/limited", null);
        Registry.publish("/limited", new com.garnetor.wasp.server.PingServiceImpl());
        assertEquals(-1, admin.messageSizeInterceptorControl(ep, 32, 0));
        // The limit is PING's length plus 10. PING passes with 200, but the large call adds a
        // 134-char header ("<soap:Header><x>" 16, a 100-char body, "</x></soap:Header>" 18), so it
        // exceeds the limit by 124 and gets 500.
        assertEquals(PING.length() + 10, admin.messageSizeInterceptorControl(ep, 128, PING.length() + 10));
        assertEquals("200", soap(base + "/limited", PING));
        String big = PING.replace("<soap:Body>", "<soap:Header><x>" + "a".repeat(100) + "</x></soap:Header><soap:Body>");
        assertEquals("500", soap(base + "/limited", big));
        // The limit set through the management call is written to the home's server.xml as a
        // binding for /limited.
        assertTrue(Files.readString(home.resolve("conf/server.xml")).contains("<binding>/limited</binding>"));
        // Command 1024 returns -1 and removes the limit, so the large call passes again.
        assertEquals(-1, admin.messageSizeInterceptorControl(ep, 1024, 0));
        assertEquals("200", soap(base + "/limited", big));
        // a limit applied as the server preferences group MessageSizeLimits holds at once too
        MsgSizeCheckerInterceptorConfigHelper limits = (MsgSizeCheckerInterceptorConfigHelper) PreferencesHelper.getPreferenceBeanByName(admin, "MessageSizeLimits");
        // Builds one Limit for /limited at PING's length plus 10 and makes it the group's only
        // limit. Once saved, the large call is refused at once, and command 32 reads the same
        // value.
        MsgSizeCheckerInterceptorConfigHelper.MsgSizeCheckerInterceptorConfig.Limit limit = limits.getMsgSizeCheckerInterceptorConfig().newLimit();
        limit.setBinding("/limited");
        limit.setValue(String.valueOf(PING.length() + 10));
        limits.getMsgSizeCheckerInterceptorConfig().setLimit(new MsgSizeCheckerInterceptorConfigHelper.MsgSizeCheckerInterceptorConfig.Limit[] {limit});
        PreferencesHelper.setPreferences(admin, limits);
        assertEquals("500", soap(base + "/limited", big));
        assertEquals(PING.length() + 10, admin.messageSizeInterceptorControl(ep, 32, 0));
    }

    @Test
    void aMistypedLimitInTheServerPreferencesLeavesTheOtherLimitsInForce() throws Exception {
        // Sets a limit on /guarded with the management call, then saves the MessageSizeLimits
        // group with an extra, first entry for /other whose value "10k" is not a plain number. The
        // large call must still be refused after the save. The last line removes the limit with
        // 1024, so /guarded is left without one.
        ServiceEndpoint ep = new ServiceEndpoint("/guarded", null);
        Registry.publish("/guarded", new com.garnetor.wasp.server.PingServiceImpl());
        admin.messageSizeInterceptorControl(ep, 128, PING.length() + 10);
        String big = PING.replace("<soap:Body>", "<soap:Header><x>" + "a".repeat(100) + "</x></soap:Header><soap:Body>");
        assertEquals("500", soap(base + "/guarded", big));
        MsgSizeCheckerInterceptorConfigHelper limits = (MsgSizeCheckerInterceptorConfigHelper) PreferencesHelper.getPreferenceBeanByName(admin, "MessageSizeLimits");
        MsgSizeCheckerInterceptorConfigHelper.MsgSizeCheckerInterceptorConfig.Limit mistyped = limits.getMsgSizeCheckerInterceptorConfig().newLimit();
        mistyped.setBinding("/other");
        mistyped.setValue("10k");
        // The limits read back from the server are copied after the mistyped one at index 0, so
        // the saved list holds all of them.
        MsgSizeCheckerInterceptorConfigHelper.MsgSizeCheckerInterceptorConfig.Limit[] kept = limits.getMsgSizeCheckerInterceptorConfig().getLimit();
        MsgSizeCheckerInterceptorConfigHelper.MsgSizeCheckerInterceptorConfig.Limit[] all = new MsgSizeCheckerInterceptorConfigHelper.MsgSizeCheckerInterceptorConfig.Limit[kept.length + 1];
        all[0] = mistyped;
        System.arraycopy(kept, 0, all, 1, kept.length);
        limits.getMsgSizeCheckerInterceptorConfig().setLimit(all);
        PreferencesHelper.setPreferences(admin, limits);
        assertEquals("500", soap(base + "/guarded", big));
        admin.messageSizeInterceptorControl(ep, 1024, 0);
    }

    @Test
    void performanceAndThroughputAreCountedPerEndpoint() throws Exception {
        Registry.publish("/counted", new com.garnetor.wasp.server.PingServiceImpl());
        ServiceEndpoint ep = new ServiceEndpoint("/counted", null);
        // Before command 128 turns counting on, command 32 reads null for /counted.
        assertNull(admin.performanceControl(ep, 32));
        admin.performanceControl(ep, 128);
        admin.dataThroughputControl(ep, 128);
        // Both interceptors were turned on just above, and the chain of /counted must list the
        // performance one first and the throughput one second.
        InterceptorInfo[] chain = admin.interceptorControl(ep, 32, null);
        assertEquals("performanceInterceptor", chain[0].name);
        assertEquals("dataThroughputInterceptor", chain[1].name);
        soap(base + "/counted", PING);
        soap(base + "/counted", PING);
        // A call to another endpoint must not be counted for /counted, so its hits stay at 2.
        soap(base + "/PingService/", PING);
        ServiceEndpointPerformanceLog perf = admin.performanceControl(ep, 32);
        assertEquals(2, perf.hits);
        assertTrue(perf.slowest >= perf.fastest);
        ServiceEndpointThroughputLog thr = admin.dataThroughputControl(ep, 32);
        assertEquals(2, thr.hits);
        // Each request body is PING, so for a PING of n bytes the total in is 2n and the shortest
        // is n.
        assertEquals(2 * PING.length(), thr.totalInBytes);
        assertEquals(PING.length(), thr.shortestInBytes);
        assertTrue(thr.totalOutBytes > 0);
        // After command 8192 the throughput hits read 0. After command 1024 on performance, the
        // read gives null and one interceptor is left in the chain.
        admin.dataThroughputControl(ep, 8192);
        assertEquals(0, admin.dataThroughputControl(ep, 32).hits);
        admin.performanceControl(ep, 1024);
        assertNull(admin.performanceControl(ep, 32));
        assertEquals(1, admin.interceptorControl(ep, 32, null).length);
    }

    @Test
    void fileSystemStoresAndServesAFileWithinQuota() throws Exception {
        // Uploads "hello", 5 bytes, under /PUBLIC; it must then be the only listed file, and used
        // must read 5.
        FileSystem fs = (FileSystem) Registry.lookup(base + "/admin/FileSystem/", FileSystem.class);
        MessageAttachment att = new MessageAttachment();
        att.setData(new ByteArrayInputStream("hello".getBytes("UTF-8")));
        fs.upload(fs.getFile("/PUBLIC/hello.txt"), att);
        assertEquals("/PUBLIC/hello.txt", fs.list(fs.getFile("/PUBLIC"))[0].getPath());
        assertEquals(5, fs.getInfo().used);
        // The same file is served over plain HTTP under the service's address; element 1 of
        // Http.call's result is the body and element 0 is the status.
        assertEquals("hello", Http.call(base + "/admin/FileSystem/PUBLIC/hello.txt", null)[1]);
        MessageAttachment big = new MessageAttachment();
        // This upload is 70000 bytes over the default per-file maximum. It fails with a message
        // naming maxFileLength, leaves no big.bin in the listing, and used stays at 5.
        big.setData(new ByteArrayInputStream(new byte[(int) fs.getDefaultUserQuota().maxFileLength + 70000]));
        FileSystemException e = assertThrows(FileSystemException.class, () -> fs.upload(fs.getFile("/PUBLIC/big.bin"), big));
        assertTrue(e.getMessage().contains("maxFileLength"));
        assertEquals("[/PUBLIC/hello.txt]", Arrays.toString(Arrays.stream(fs.list(fs.getFile("/PUBLIC"))).map(f -> f.getPath()).toArray()));
        assertEquals(5, fs.getInfo().used);
        // Asking for a file that does not exist gives a 500 status.
        assertEquals("500", Http.call(base + "/admin/FileSystem/PUBLIC/none.txt", null)[0]);
    }

    @Test
    void interceptorChainsAndDebuggingAreEdited() throws Exception {
        Registry.publish("/edited", new com.garnetor.wasp.server.PingServiceImpl());
        ServiceEndpoint ep = new ServiceEndpoint("/edited", null);
        java.util.List<String> names = new java.util.ArrayList<>();
        // With a null endpoint and command 64 the call returns a list, which must name the debug,
        // size checker and performance interceptors.
        for (InterceptorInfo i : admin.interceptorControl(null, 64, null)) names.add(i.name);
        assertTrue(names.containsAll(Arrays.asList("debugInterceptor", "msgSizeCheckerInterceptor", "performanceInterceptor")));
        // Adding performanceInterceptor to /edited works once; adding it a second time fails, and
        // so does an unknown name.
        admin.interceptorControl(ep, 128, new InterceptorInfo("performanceInterceptor", 3, 0));
        assertThrows(AdminServiceException.class, () -> admin.interceptorControl(ep, 128, new InterceptorInfo("performanceInterceptor", 3, 0)));
        assertThrows(AdminServiceException.class, () -> admin.interceptorControl(ep, 128, new InterceptorInfo("none", 3, 0)));
        // After debugControl with 2, the chain of /edited holds two interceptors.
        assertTrue(admin.debugControl(ep, 2));
        assertEquals(2, admin.interceptorControl(ep, 32, null).length);
        assertEquals("200", soap(base + "/edited", PING));
        // After the call above, the body of the /edited/debug address must contain "isAlive".
        assertTrue(Http.call(base + "/edited/debug", null)[1].contains("isAlive"));
        // debugControl with 4 returns false. Command 1024 with an empty InterceptorInfo leaves the
        // chain empty, and debugControl with 3 fails.
        assertEquals(false, admin.debugControl(ep, 4));
        admin.interceptorControl(ep, 1024, new InterceptorInfo(null, 0, 0));
        assertEquals(0, admin.interceptorControl(ep, 32, null).length);
        assertThrows(AdminServiceException.class, () -> admin.debugControl(ep, 3));
    }
}
