package monitor.misc;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * General file filter to filter out files that do not have extensions on a
 * provided list of file extensions.
 */
public class FileExtensionFilter extends FileFilter {

  private final String[] fileExts;
  private final String desc;
  
  public FileExtensionFilter(String desc, String... fileExts) {
    // The caller's array is kept and lowercased in place, so an array passed directly is changed.
    this.fileExts = fileExts;
    this.desc = desc;
    
    // Make file extensions lowercase for easy comparison later
    for (int i=0; i<fileExts.length; i++)
      fileExts[i] = fileExts[i].toLowerCase();
  }

  
  public boolean accept(File file) {
    // Allow directories to be opened
    if (file.isDirectory()) return true;
    
    // Extract file extension and test
    String name = file.getName();
    // Directories always pass so the chooser can navigate. Without a dot, substring yields the
    // whole name, but the dotIndex check rejects it. A name ending in a dot tests the empty
    // extension.
    int dotIndex = name.lastIndexOf('.');
    String extToTest = name.substring(dotIndex + 1).toLowerCase();
    return (dotIndex != -1 && testExtension(extToTest));
  }

  
  private boolean testExtension(String ext) {
    for (int i=0; i<fileExts.length; i++)
      if (ext.equalsIgnoreCase(fileExts[i])) return true;
    return false;
  }
  
  
  public String getDescription() {
    return desc;
  }

}
