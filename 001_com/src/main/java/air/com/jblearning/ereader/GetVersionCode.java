/*
 * Prints a fixed version string to standard output when run.
 */
package air.com.jblearning.ereader;

public class GetVersionCode {
   public static void main(String[] args) {
	   String versionCode = "1.7.11";
       System.out.println(versionCode);
   }
}
