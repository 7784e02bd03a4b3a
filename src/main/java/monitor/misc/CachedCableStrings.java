package monitor.misc;

/** Provides a convenient way to store the strings that represent JTAG cables. */
public class CachedCableStrings {
  private String[] cables;
  
  /**
   * Get the array of cable strings. If this method is called the first time,
   * the JTAG system is probed for cables and the resulting array of cable
   * strings is returned. If this method is called more than once, the
   * previously generated cable string array is returned.
   * @return the array of cable strings
   */
  public String[] getCableStrings() {
    // The first call runs jtagconfig. The array is cached even when enumeration failed, until
    // clearCache().
    if (cables == null) {
      cables = (new CableEnumerator()).toArray();
    }
    return cables;
  }
  
  /** Clears the cable string array. */
  public void clearCache() {
    // The next getCableStrings() call probes the cables again.
    cables = null;
  }
}
