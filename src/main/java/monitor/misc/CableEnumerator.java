package monitor.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Globals;
import monitor.Logger;

/**
 * Enumerates the JTAG cables connected to the system.
 */
public class CableEnumerator implements Enumeration<String> {
  
  private Vector<String> cables;
  private Enumeration<String> cablesEnumeration;
  private boolean error = false;
  
  /**
   * Runs jtagconfig synchronously, so construction blocks until its output ends.
   */
  public CableEnumerator() {
    enumCables();
  }
  
  public boolean isValid() {
    return !error;
  }
  
  public boolean hasMoreElements() {
    return cablesEnumeration.hasMoreElements();
  }
  
  public String nextElement() {
    return cablesEnumeration.nextElement();
  }
  
  public String[] toArray() {
    return cables.toArray(new String[cables.size()]);
  }

  
  private void enumCables() {
    Runtime rt = Runtime.getRuntime();
    
    cables = new Vector<String>();
    
    try {
      Process jtagconfig = rt.exec(JTAGCONFIG_COMMAND);
      BufferedReader in = new BufferedReader(
                              new InputStreamReader(jtagconfig.getInputStream()));

      String line;
      
      // Group1 will contain just the cable's name
      Pattern cablePattern = Pattern.compile("\\d+\\) (.+)");
      
      // A line such as "1) cable-name" matches, and group 1 is "cable-name"; every other line is
      // skipped.
      while((line = in.readLine()) != null) {
        // Check if the line matches the format of a cable line in jtagconfig --enum
        Matcher m = cablePattern.matcher(line);
        if (m.matches()) {
          cables.add(m.group(1));
        }
      }
      in.close();
    }
    catch (Exception e) {
      Logger.error("ERROR: Error enumerating JTAG cables. (" + e + ")");
      // Cables read before the failure stay listed, and isValid() reports the failure.
      error = true;
    }
    // Set after the catch so the enumeration exists even after an error.
    cablesEnumeration = cables.elements();
  }
  
  
  // jtagconfig command is located in the Quartus bin directory
   private static final String JTAGCONFIG_COMMAND = Globals.QUARTUS_ROOTDIR +
          File.separator + "bin" + File.separator + "jtagconfig.exe --enum";

}
