/*
 * Asks on the console that the user accept a license text file, and ends the process when the file
 * is missing or the answer is no. The file path is fixed at class load from the CFUSION_HOME
 * system property and the default locale's language.
 */
package com.adobe.coldfusion.lambda;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Scanner;

public class EULA {

  private static final String locale = Locale.getDefault().getLanguage();
  private static Scanner input = new Scanner(System.in);
  /**
   * Languages other than en and ja fall back to en, so a "de" locale reads eula/en/license.txt
   * beside CFUSION_HOME.
   */
  private static final String EULA_PATH = System.getProperty("CFUSION_HOME") + File.separator + ".." + File.separator
      + "eula" + File.separator + ((!locale.equals("en") && !locale.equals("ja")) ? "en" : locale) + File.separator
      + "license.txt";

  public static void acceptEula() {
    printEULA();
  }

  private static void printEULA() {
    File eulaFile = new File(EULA_PATH);
    try {
      if (eulaFile.exists()) {
        System.out.println("Please read the End User License Agreement located at " + eulaFile.getCanonicalPath()
            + "\n");
        boolean accepted = false;
        // Answers other than y/yes or n/no, in any case, repeat the prompt.
        while (accepted == false) {
          System.out.print("Do you accept the terms of the agreement? (Y/N): ");
          String nextLine = input.nextLine();
          if (nextLine.equalsIgnoreCase("n") || nextLine.equalsIgnoreCase("no")) {
            System.err
                .println("The installation and use of Adobe ColdFusion Serverless requires accepting the License Agreement. Aborting cflambdazip.");
            // Both exits use status 0.
            System.exit(0);
          } else if (nextLine.equalsIgnoreCase("y") || nextLine.equalsIgnoreCase("yes")) {
            accepted = true;
          }
        }
      } else {
        System.err
            .println(EULA_PATH
                + " not found. Retry after unziping the cfawslambda template again or copy the file over from cfawslambda.zip template. To accept, use acceptEULA Y|YES.");
        System.exit(0);
      }
    } catch (IOException ioe) {

    }
  }

}
