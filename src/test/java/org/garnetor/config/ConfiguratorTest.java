package org.garnetor.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.ixretia.wasp.Wasp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ConfiguratorTest {
    public interface Settings {
        long getScanPeriod();

        void setScanPeriod(long period);

        boolean isEnable();

        String getWebRoot(String set);

        String getWebRoot();

        Entry[] getContexts();

        void setContexts(Entry[] contexts);

        Entry newContexts();
    }

    public interface Entry {
        String getName();

        void setName(String name);
    }

    @AfterAll
    static void stop() {
        Wasp.destroy();
    }

    @Test
    void proxiesReadWriteAndFlushTheSettingsFile() throws Exception {
        Wasp.destroy();
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        Path file = home.resolve("conf/a.xml");
        Files.writeString(file, "<config><module name=\"m\" enable=\"true\"><scanPeriod>5</scanPeriod>"
                + "<contexts><name>x</name></contexts><contexts><name>y</name></contexts></module></config>");
        System.setProperty("wasp.location", home.toString());

        Configurable c = Configurator.getConfigurable("module", "m");
        assertNull(Configurator.getConfigurable("module", "other"));
        Settings s = (Settings) c.narrow(Settings.class);
        assertEquals(5, s.getScanPeriod());
        assertTrue(s.isEnable());
        assertEquals("y", s.getContexts()[1].getName());

        List<Object> changes = new ArrayList<>();
        c.addPropertyChangeListener(e -> changes.add(e.getPropertyName() + "=" + e.getNewValue()));
        s.setScanPeriod(7);
        s.getWebRoot("/www");
        Entry z = s.newContexts();
        z.setName("z");
        s.setContexts(new Entry[] {z});
        assertArrayEquals(new Object[] {"scanPeriod=7", "webRoot=/www"}, changes.subList(0, 2).toArray());
        assertEquals("/www", s.getWebRoot());
        Configurator.flush();

        String written = Files.readString(file);
        assertTrue(written.contains("<scanPeriod>7</scanPeriod>"), written);
        assertTrue(written.contains("<name>z</name>") && !written.contains("<name>x</name>"), written);
    }
}
