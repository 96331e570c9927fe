/*
 * Calls the installer engine in-process, without the wizard's windows: Distribution parses the
 * descriptor from the distribution tree, and an Ifwk is pointed at the built jar, which is both
 * its descriptor and its source of files. The tests then extract documentation, run an install,
 * verify jar signatures and drive the previous-version page. The jar is built once into a shared
 * temp directory, so each test uses its own subfolder or file name. Panels and the wizard are
 * stubbed by anonymous classes or a dynamic proxy, which record what the engine tells them in
 * one-element arrays that lambdas and inner classes can change.
 */
package com.ixretia.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.ifwk.IfwkFactory;
import com.ixretia.ifwk.component.Component;
import com.ixretia.ifwk.component.Distribution;
import com.ixretia.ifwk.ifaces.IProgressPanel;
import com.ixretia.ifwk.ifaces.ISecurityCheckingPanel;
import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.ifwk.util.SecurityChecker;
import com.ixretia.installer.main.GeneralProperties;
import com.ixretia.installer.panels.PreviousVersionPanel;
import com.ixretia.wizard.Wizard;
import com.ixretia.wizard.WizardIterator;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine parts that the wizard pages call: descriptor, documentation, security check, previous version. */
class InstallerEngineTest {

    @TempDir
    static Path dir;

    static File jar;

    @BeforeAll
    static void setUp() throws Exception {
        // Set before anything touches AWT, since the page and the Color stub use AWT classes and
        // the tests may run without a display.
        System.setProperty("java.awt.headless", "true");
        jar = Installers.distributionJar(dir);
    }

    /**
     * A fresh Ifwk per call, so properties set in one test do not reach another; one opened
     * JarFile serves both as descriptor source and as the files to install.
     */
    static Ifwk ifwk() throws Exception {
        Ifwk ifwk = IfwkFactory.getNewIfwk();
        JarFile source = new JarFile(jar);
        ifwk.setDescriptor(source, "META-INF/distribution.xml");
        ifwk.setSource(source);
        return ifwk;
    }

    @Test
    void everyInstallationTypeHasItsScenario() throws Exception {
        // Reads the descriptor straight from the distribution tree rather than from the jar. Each
        // scenario listed must exist and name only declared components; an unknown scenario name
        // gives null.
        Distribution d = new Distribution(Installers.DIST.resolve("META-INF/distribution.xml").toFile());
        d.loadDistribution();
        Map components = d.getMapOfComponents();
        for (String name : new String[] {"core", "console", "documentation", "security-core", "governor"}) {
            assertTrue(components.containsKey(name), name);
        }
        for (String s : new String[] {"server", "server-backward", "server-back-sec", "server-security",
                                      "client", "client-backward", "client-back-sec", "client-security"}) {
            Map scenario = d.getMapOfScenarioComponents(s);
            assertNotNull(scenario, s);
            assertTrue(components.keySet().containsAll(scenario.keySet()), s);
        }
        assertNull(d.getMapOfScenarioComponents("nothing"));
    }

    @Test
    void componentsThatDependOnEachOtherLoad() throws Exception {
        File xml = dir.resolve("cycle.xml").toFile();
        // The replacement puts a depend on governor into the component titled Security, making the
        // cycle the test name speaks of; loading must still end, and governor's dependency list
        // must include security-core and core.
        Files.writeString(xml.toPath(), Files.readString(Installers.DIST.resolve("META-INF/distribution.xml"))
                .replace("title=\"Security\" group=\"Security\">", "title=\"Security\" group=\"Security\"><depend name=\"governor\"/>"));
        Distribution d = new Distribution(xml);
        d.loadDistribution();
        Component governor = (Component) d.getMapOfComponents().get("governor");
        assertTrue(governor.getDependencyList().containsAll(List.of("security-core", "core")));
    }

    @Test
    void documentationIsExtractedForThePreview() throws Exception {
        Path tmp = dir.resolve("doc");
        // One-element array so the callback lambda can store the latest percentage.
        int[] progress = {0};
        ifwk().extractDocumentationToTmp(p -> progress[0] = p, tmp.toString());
        // Polls every 50 ms, at most 400 times (20 s), until the callback reports 100; if it never
        // does, the next assertion fails.
        for (int i = 0; i < 400 && progress[0] < 100; i++) Thread.sleep(50);
        assertEquals(100, progress[0]);
        assertTrue(Files.exists(tmp.resolve("product/doc/index.html")));
        assertTrue(Files.exists(tmp.resolve("product/doc/ssj/inst.html")));
    }

    @Test
    void aCancelAnsweredNoBeforeTheInstallerWaitsLetsItGoOn() throws Exception {
        Ifwk ifwk = ifwk();
        Path dest = dir.resolve("resumed");
        ifwk.setProperty("installation.destination", dest.toString());
        ifwk.setProperty("installation.scenario", "server");
        ifwk.setProperty("installation.type", "server");
        // GeneralProperties derives the remaining settings from these three answers; no port is
        // set, so the 6060 asserted below comes from the engine.
        new GeneralProperties(ifwk).setProperties();
        // each step sees a pending cancel, which the user has answered with no by the time the installer waits
        boolean[] pending = {false};
        // pending flips on every cancelButtonPressed call, so the first call returns true, the
        // second false, the third true again; any other panel method gets null.
        ifwk.prepareInstall((IProgressPanel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IProgressPanel.class},
                (proxy, method, args) -> method.getName().equals("cancelButtonPressed") ? (pending[0] = !pending[0]) : null));
        // The preemptive timeout runs the install on another thread and gives up after 30 s, so an
        // installer left waiting fails the test rather than hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), ifwk::synchInstall);
        assertTrue(Files.exists(dest.resolve("lib/server.jar")));
        assertTrue(Files.readString(dest.resolve("conf/installer.properties")).contains("wasp.http.port=6060"));
    }

    @Test
    void securityCheckAcceptsOnlyASignedUnchangedJar() throws Exception {
        // Records what the checker tells the panel; the assertions use verify's own return value.
        boolean[] result = {true};
        ISecurityCheckingPanel panel = new ISecurityCheckingPanel() {
            public void setProgress(int percentage) {
            }

            public void setResult(boolean r) {
                result[0] = r;
            }
        };
        SecurityChecker checker = new SecurityChecker(panel);
        // The freshly built jar carries no signature, so verification must fail.
        assertFalse(checker.verify(jar), "unsigned");

        File signed = dir.resolve("signed.jar").toFile();
        Files.copy(jar.toPath(), signed.toPath());
        // keytool and jarsigner are taken from the running Java home.
        String bin = Paths.get(System.getProperty("java.home"), "bin").toString();
        String ks = dir.resolve("ks.jks").toString();
        // A self-signed RSA key; the checker must accept a jar signed with it.
        exec(bin + "/keytool", "-genkeypair", "-keystore", ks, "-storepass", "secret", "-alias", "k",
             "-keyalg", "RSA", "-dname", "CN=test");
        exec(bin + "/jarsigner", "-keystore", ks, "-storepass", "secret", signed.toString(), "k");
        assertTrue(checker.verify(signed), "signed");

        File changed = dir.resolve("changed.jar").toFile();
        // Copies every entry of the signed jar, signature files included, changing only the
        // licence text, so that entry no longer matches its recorded digest.
        try (JarFile in = new JarFile(signed); JarOutputStream out = new JarOutputStream(new FileOutputStream(changed))) {
            for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                byte[] data = in.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("product/LICENSE.txt")) data = "changed".getBytes();
                Installers.add(out, entry.getName(), data);
            }
        }
        assertFalse(checker.verify(changed), "changed after signing");
    }

    /**
     * Merges stderr into stdout and reads all output before waitFor, so a full pipe cannot stall
     * the tool; a nonzero exit fails with that output as the message.
     */
    static void exec(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    @Test
    void previousVersionPageReadsTheBuildtime() throws Exception {
        Ifwk ifwk = ifwk();
        boolean[] next = {true};
        // Minimal Wizard: the page gets the Ifwk from getSettingsObject and allows or blocks Next
        // through setNextEnabled, which next[0] records; the other methods do nothing.
        Wizard wizard = new Wizard() {
            public Object getSettingsObject() {
                return ifwk;
            }

            public void setNextEnabled(boolean value) {
                next[0] = value;
            }

            public Color getColor(String key) {
                return Color.white;
            }

            public void setBackEnabled(boolean value) {
            }

            public void setFinishEnabled(boolean value) {
            }

            public void setCancelEnabled(boolean value) {
            }

            public void setProductLogoLabel(String key) {
            }

            public void enableStepCountLabel(boolean step) {
            }

            public WizardIterator getWizardIterator() {
                return null;
            }

            public void updateContentList() {
            }

            public boolean cancelButtonPressed() {
                return false;
            }

            public void setInstallationInProgress(boolean install) {
            }
        };
        Path old = dir.resolve("old45");
        Files.createDirectories(old.resolve("conf"));
        PreviousVersionPanel page = new PreviousVersionPanel(wizard);
        // Each setSelectedPath reads conf/buildtime again: missing or empty keeps Next disabled, a
        // bare version or a version followed by a date enables it.
        page.setSelectedPath(old.toString());
        assertFalse(next[0], "no conf/buildtime");
        Files.writeString(old.resolve("conf/buildtime"), "");
        page.setSelectedPath(old.toString());
        assertFalse(next[0], "empty conf/buildtime");
        Files.writeString(old.resolve("conf/buildtime"), "WSJ-4.5\n");
        page.setSelectedPath(old.toString());
        assertTrue(next[0], "bare version prefix");

        Files.writeString(old.resolve("conf/buildtime"), "WSJ-4.5 20030101\n");
        page.setSelectedPath(old.toString());
        assertTrue(next[0]);
        // next() stores the chosen home and the old working folder, app for the WSJ-4.5 buildtime.
        page.next();
        assertEquals("app", ifwk.getProperty("migration.old.working.dir"));
        assertEquals(old.toString(), ifwk.getProperty("older.wasp.home"));

        Files.writeString(old.resolve("conf/buildtime"), "SSJ-6.5.1\n");
        // Called without a new setSelectedPath, yet it gives work for the SSJ-6.5.1 buildtime, so
        // next() reads the file again itself.
        page.next();
        assertEquals("work", ifwk.getProperty("migration.old.working.dir"));
    }
}
