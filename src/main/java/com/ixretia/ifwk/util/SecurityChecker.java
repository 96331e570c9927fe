package com.ixretia.ifwk.util;

import com.ixretia.ifwk.ifaces.ISecurityCheckingPanel;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks the installer jar (the first class-path entry): every entry must be signed and its
 * content must match the digest of the signature. The JDK's jar verification does the work; the
 * progress and the result go to the panel.
 */
public class SecurityChecker implements Runnable {

    private ISecurityCheckingPanel panel;

    public SecurityChecker(ISecurityCheckingPanel panel) {
        this.panel = panel;
    }

    public void run() {
        String jarPath = System.getProperty("java.class.path").split(File.pathSeparator)[0];
        panel.setResult(verify(new File(jarPath)));
    }

    /**
     * True when the jar is signed and every entry outside META-INF carries a signer after its
     * content was read (reading checks the digest; a mismatch throws SecurityException).
     */
    public boolean verify(File jarFile) {
        try (JarFile jar = new JarFile(jarFile, true)) {
            List entries = new ArrayList();
            for (Enumeration e = jar.entries(); e.hasMoreElements();) {
                JarEntry entry = (JarEntry) e.nextElement();
                if (!entry.isDirectory()) entries.add(entry);
            }
            boolean signed = false;
            byte[] buffer = new byte[8192];
            for (int i = 0; i < entries.size(); i++) {
                JarEntry entry = (JarEntry) entries.get(i);
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                    }
                }
                if (!entry.getName().startsWith("META-INF/")) {
                    if (entry.getCodeSigners() == null) return false;
                    signed = true;
                }
                panel.setProgress((i + 1) * 100 / entries.size());
            }
            return signed;
        } catch (Exception e) {
            // an unreadable jar or a digest that does not match
            return false;
        }
    }
}
