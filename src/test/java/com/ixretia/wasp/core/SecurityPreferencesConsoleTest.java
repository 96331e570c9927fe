/*
 * Uses the Console helper to drive the security preferences' PStoreInitParams page and the server
 * preferences' HTTPS password page, then checks conf/security.xml and, for the store password, the
 * store itself after a restart. Each test builds its own home and starts its own server, and in
 * finally stops the server and deletes the home. fields builds the posted property rows, filling
 * the blank row and setting any row named password to "newpass".
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.security.util.IdentityGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.junit.jupiter.api.Test;

/** The security preferences' protected store parameters page (PStoreInitParams) and the server preferences' password page. */
class SecurityPreferencesConsoleTest {

    @Test
    void aStorePasswordSavedOnTheParametersPageIsKeptAndTheStoreOpensWithItAfterARestart() throws Exception {
        Path home = Console.home();
        // Copies the shipped security and services settings into the new home's conf directory.
        for (String f : new String[] {"security.xml", "sysservices.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f));
        try {
            ServerStart.start("http://localhost:0");
            // A user and a key entry are stored under the old password, so after the restart they
            // show whether the store reopens under the new one.
            PStore.getInstance(null).getUserStore().setUserProperties("dora", Map.of("password", "dora-pw"));
            IdentityGenerator identity = new IdentityGenerator("signer");
            identity.generate();
            PStore.getInstance(null).getKeyStore().setKeyEntry("signer", "kpw", identity.getPrivateKey(), identity.getCertificateChain());

            Console console = new Console();
            console.enter();
            String page = console.click(Http.call(console.url + "?task=preferences.Security&depth=1", null)[1], "Protected Store Parameters");
            // Both clicks post the rows that fields builds, so the password row carries "newpass"
            // each time; the second click also fills the newly added blank row.
            page = console.click(page, "Add property", fields(page, "", ""));
            page = console.click(page, "Save settings", fields(page, "description", "main store"));
            assertTrue(page.contains("PStore Init Parameters was successfully saved."), page);
            String settings = Files.readString(home.resolve("conf/security.xml"));
            assertTrue(settings.contains("<name>description</name>") && settings.contains("<value>newpass</value>"), settings);

            ServerStart.stop();
            ServerStart.start("http://localhost:0");
            // After the restart, the old password "changeit" is refused and "newpass" opens the
            // store with its earlier contents.
            assertThrows(BadPasswordException.class, () -> PStore.getInstance("changeit"));
            assertEquals("dora-pw", PStore.getInstance("newpass").getUserStore().getPassword("dora"));
            assertNotNull(PStore.getInstance(null).getKeyStore().getKey("signer", "kpw"));
        } finally {
            ServerStart.stop();
            Console.delete(home);
        }
    }

    @Test
    void aSerializerRemovedOnTheParametersPageLeavesTheOthersInTheSettings() throws Exception {
        Path home = Console.home();
        Files.copy(Path.of("wasp/conf/sysservices.xml"), home.resolve("conf/sysservices.xml"));
        // Two serializers are added before the closing PStoreInitParams tag, so removing one must
        // leave the other in the file.
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml")).replace("</PStoreInitParams>",
                "<propertySerializers><serializerName>other</serializerName><providerClass>p.Other</providerClass></propertySerializers>"
                + "<propertySerializers><serializerName>x</serializerName><providerClass>p.X</providerClass></propertySerializers></PStoreInitParams>"));
        try {
            ServerStart.start("http://localhost:0");
            Console console = new Console();
            console.enter();
            String page = console.click(Http.call(console.url + "?task=preferences.Security&depth=1", null)[1], "Protected Store Parameters");
            // The check below expects the serializer "other" to be removed and "x" to stay.
            page = console.click(page, "Remove Serializer", fields(page, "", ""));
            page = console.click(page, "Save settings", fields(page, "", ""));
            assertTrue(page.contains("PStore Init Parameters was successfully saved."), page);
            String settings = Files.readString(home.resolve("conf/security.xml"));
            assertTrue(!settings.contains("p.Other") && settings.contains("<serializerName>x</serializerName>"), settings);
        } finally {
            ServerStart.stop();
            Console.delete(home);
        }
    }

    @Test
    void theHttpsKeyPasswordChangedOnTheServerPreferencesPasswordPageIsKeptInTheSettings() throws Exception {
        Path home = Console.home();
        // The only settings are an https transport with alias "server" and password "keypw1".
        Files.writeString(home.resolve("conf/security.xml"),
                "<config><transport name=\"https\"><alias>server</alias><password>keypw1</password></transport></config>");
        try {
            ServerStart.start("http://localhost:0");
            Console console = new Console();
            console.enter();
            String https = console.click(Http.call(console.url + "?task=serverpreferences.ServerPreferencesMainTask&depth=1", null)[1], "HTTPSSettings");
            // The current key password must not appear on the page.
            assertFalse(https.contains("keypw1"), https);
            String form = console.click(https, "password");
            String refused = console.click(form, "Apply", Console.input(form, "oldPassword"), "wrong",
                    Console.input(form, "newPassword1"), "keypw2", Console.input(form, "newPassword2"), "keypw2");
            assertTrue(refused.contains("old password is not valid"), refused);
            // The field names read from the first form are reused on the refused page.
            String changed = console.click(refused, "Apply", Console.input(form, "oldPassword"), "keypw1",
                    Console.input(form, "newPassword1"), "keypw2", Console.input(form, "newPassword2"), "keypw2");
            // The new password only reaches the settings file after Apply Changes.
            console.click(changed, "Apply Changes");
            assertTrue(Files.readString(home.resolve("conf/security.xml")).contains("<password>keypw2</password>"));
        } finally {
            ServerStart.stop();
            Console.delete(home);
        }
    }

    /** The posted rows of the properties list: the blank first row gets the name and value, the password "newpass". */
    static String[] fields(String page, String name, String value) {
        // Matches each row as two text inputs in a row (the name field, then the value field) with
        // no other input between them. Groups 1 and 2 are the name input's name and value; groups
        // 3 and 4 are the value input's name and value.
        Matcher row = Pattern.compile("<input type=\"text\" name=\"([^\"]*)\" id=\"[^\"]*\" value=\"([^\"]*)\">"
                + "(?:[^<]|<(?!input))*<input type=\"text\" name=\"([^\"]*)\" id=\"[^\"]*\" value=\"([^\"]*)\">").matcher(page);
        List<String> fields = new ArrayList<>();
        while (row.find()) {
            // A row with an empty name is the blank one.
            boolean blank = row.group(2).isEmpty();
            // The result alternates field names and values. The row (password, changeit) posts
            // "password" and "newpass"; the blank row with ("description", "main store") posts
            // those two strings; any other row posts its own values.
            fields.addAll(List.of(row.group(1), blank ? name : row.group(2), row.group(3),
                    blank ? value : row.group(2).equals("password") ? "newpass" : row.group(4)));
        }
        return fields.toArray(new String[0]);
    }
}
