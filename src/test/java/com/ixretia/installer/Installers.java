package com.ixretia.installer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * Test helpers: an installer jar made like the build's (the descriptor and the product files of
 * src/dist, without the libraries), and runs of Install in its own JVM with that jar
 * first on the class path.
 */
final class Installers {

    static final Path DIST = Paths.get("src/dist");

    private Installers() {
    }

    /** META-INF/distribution.xml and product/** of the sources, plus conf/buildtime and one library. */
    static File distributionJar(Path dir) throws IOException {
        File jar = dir.resolve("inst.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(DIST)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                add(out, DIST.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
            }
            add(out, "product/conf/buildtime", "SSJ-6.5.4\n".getBytes(StandardCharsets.US_ASCII));
            add(out, "product/lib/server.jar", new byte[] {1, 2, 3});
        }
        return jar;
    }

    static void add(JarOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(data);
        out.closeEntry();
    }

    /** Runs Install with the arguments, feeding stdin; returns the exit code and the output. */
    static Result run(File jar, String stdin, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-cp");
        cmd.add(jar + File.pathSeparator + location(Class.forName("Install")) + File.pathSeparator
                + location(org.apache.tools.ant.Project.class) + File.pathSeparator
                + location(org.apache.tools.ant.launch.Locator.class));
        cmd.add("Install");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return new Result(p.exitValue(), out.toString(StandardCharsets.UTF_8));
    }

    static String location(Class<?> c) throws Exception {
        return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    static final class Result {
        final int code;
        final String output;

        Result(int code, String output) {
            this.code = code;
            this.output = output;
        }
    }
}
