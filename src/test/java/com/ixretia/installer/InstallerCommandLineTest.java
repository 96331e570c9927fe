/*
 * Drives the installer through Installers.run, giving it the text to type and the arguments, then
 * checks the exit code, the printed output and the installed files. One jar is built for the whole
 * class into one shared temp directory, so each test writes its own subfolders and answer files
 * there.
 */
package com.ixretia.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer as a user starts it: options, an install from saved answers, an upgrade. */
class InstallerCommandLineTest {

    @TempDir
    static Path dir;

    static File jar;

    @BeforeAll
    static void buildJar() throws Exception {
        jar = Installers.distributionJar(dir);
    }

    @Test
    void helpAndBadOption() throws Exception {
        // Help needs no typed input and must exit 0; an unknown option instead exits 1 and prints
        // the usage.
        Installers.Result help = Installers.run(jar, "", "--help");
        assertEquals(0, help.code, help.output);
        assertTrue(help.output.contains("--use-config FILE"), help.output);

        Installers.Result bad = Installers.run(jar, "", "--bogus");
        assertEquals(1, bad.code, bad.output);
        assertTrue(bad.output.contains("Usage:"), bad.output);
    }

    @Test
    void installsFromSavedAnswersAfterTheLicence() throws Exception {
        Path dest = dir.resolve("server");
        Path answers = dir.resolve("answers.txt");
        // Backslashes become slashes, since in a properties-style file a backslash escapes the
        // next character and would garble a Windows path.
        Files.writeString(answers, "installation.destination=" + dest.toString().replace('\\', '/') + "\n"
                + "installation.scenario=server\ninstallation.type=server\n"
                + "domain.name=test.example\ndomain.http.port=7171\n");

        // Answering no to the licence must exit 1 before anything is written, shown by the missing
        // install log.
        Installers.Result refused = Installers.run(jar, "no\n", "--use-config", answers.toString());
        assertEquals(1, refused.code, refused.output);
        assertFalse(Files.exists(dest.resolve("install-log.xml")));

        // With yes and the same answers: exit 0, core and console appear in the log, and the
        // domain name and port answers reappear as wasp.host and wasp.http.port.
        Installers.Result r = Installers.run(jar, "yes\n", "--use-config", answers.toString());
        assertEquals(0, r.code, r.output);
        assertTrue(r.output.contains("Done."), r.output);
        String log = Files.readString(dest.resolve("install-log.xml"));
        assertTrue(log.contains("name=\"core\" part=\"server\"") && log.contains("name=\"console\""), log);
        assertTrue(Files.exists(dest.resolve("lib/server.jar")));
        assertTrue(Files.exists(dest.resolve("doc/index.html")));
        String settings = Files.readString(dest.resolve("conf/installer.properties"));
        assertTrue(settings.contains("wasp.host=test.example") && settings.contains("wasp.http.port=7171"), settings);
    }

    @Test
    void upgradeMigratesTheServicesOfThePreviousVersion() throws Exception {
        Path old = dir.resolve("old");
        Files.createDirectories(old.resolve("conf"));
        Files.writeString(old.resolve("conf/buildtime"), "SSJ-6.0.1\n");
        Files.writeString(old.resolve("conf/old-only.xml"), "<old/>");
        // Three package folders in the old working folder; admin/console is the one the upgrade
        // must leave behind.
        for (String pkg : new String[] {"util/Foo", "Bar", "admin/console"}) {
            Files.createDirectories(old.resolve("work/" + pkg + "/WASP-INF"));
            Files.writeString(old.resolve("work/" + pkg + "/WASP-INF/package.xml"), "<package/>");
        }
        Path dest = dir.resolve("new");
        Path answers = dir.resolve("upgrade.txt");
        Files.writeString(answers, "installation.destination=" + dest.toString().replace('\\', '/') + "\n"
                + "installation.scenario=server\ninstallation.type=upgrade\ninstall.upgrade=true\n"
                + "older.wasp.home=" + old.toString().replace('\\', '/') + "\n"
                + "migration.old.working.dir=work\nmigrate.services=true\n");

        // -u is given the answers file just as --use-config is above.
        Installers.Result r = Installers.run(jar, "yes\n", "-u", answers.toString());
        assertEquals(0, r.code, r.output);
        assertTrue(Files.exists(dest.resolve("work/util/Foo/WASP-INF/package.xml")), r.output);
        assertTrue(Files.exists(dest.resolve("work/Bar/WASP-INF/package.xml")));
        assertFalse(Files.exists(dest.resolve("work/admin")), "system packages stay behind");
        assertTrue(Files.exists(dest.resolve("conf/old-only.xml")), "settings of the previous version");
        // conf/buildtime is rewritten to the new version, while a settings file only the old home
        // had is carried over.
        assertEquals("SSJ-6.5.4", Files.readAllLines(dest.resolve("conf/buildtime")).get(0));
    }
}
