/*
 * Prints the version and build strings held in two constants to standard output when run as a
 * program.
 */
package beldetia.marvin;

public class
VersionInfo {
   public static final String version =
      "4.0.5";     
   public static final String buildDate =
      "2006-3-24";

   public static void main(String[] args) {
      System.out.println("\nMarvin version: " + version +
                         " (build: " + buildDate + ")");
   }
}
