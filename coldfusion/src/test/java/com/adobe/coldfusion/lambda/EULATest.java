/*
 * Checks that EULA.acceptEula asks again after a reply it does not accept, and stops once it reads
 * "Yes". The agreement text goes under eula/<language>/license.txt beside the home folder named by
 * CFUSION_HOME. The language is ja for a Japanese default locale and en otherwise.
 */
package com.adobe.coldfusion.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EULATest {
    @Test
    void asksAgainUntilAccepted(@TempDir Path dir) throws Exception {
        String language = Locale.getDefault().getLanguage().equals("ja") ? "ja" : "en";
        Path agreement = dir.resolve("eula").resolve(language).resolve("license.txt");
        Files.createDirectories(agreement.getParent());
        Files.createDirectories(dir.resolve("home"));
        Files.write(agreement, "terms\n".getBytes());
        System.setProperty("CFUSION_HOME", dir.resolve("home").toString());
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream("maybe\nYes\n".getBytes()));
        System.setOut(new PrintStream(shown, true));
        try {
            EULA.acceptEula();
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        // Splitting on the prompt gives one piece more than there are prompts, so 2 means one
        // prompt for each input line.
        assertEquals(2, shown.toString().split("Do you accept the terms").length - 1, shown.toString());
    }
}
