/*
 * Registers commands and folders in parallel Vectors and gives each a localized label read from a
 * ResourceBundle named after the registering class. Subclasses add folders before the commands
 * placed in them, and nested folder names need their parent prefix registered first. Getters read
 * entries by index or look them up by name. Custom serialization writes a version byte, a flag
 * word, the optional locale list and the nine vectors in a fixed order that readState reads back
 * in the same order. loadBundle picks a locale listed under the bundle's LOCALES key.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.util.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  List of commands and folders together with their labels,
 *  objects and classes.
 */
public class CommandPlugger implements Serializable   {
  private static final long serialVersionUID = 2693596825215818164L;
  // true on Java 1.1
  private static final boolean legacyJava = System.getProperty(
      "java.version").startsWith("1.1");

  /**
   * This is only the starting list passed to loadBundle; a LOCALES entry in the bundle replaces it
   * locally without changing this field.
   */
  private transient String localeList;
  /**
   * commandNames, commandTexts, commandFolders, commandLabels, commandObjects and commandClasses
   * share one index per command; all vectors are transient because writeState and readState handle
   * them.
   */
  private transient Vector commandNames;
  private transient Vector commandTexts;
  private transient Vector commandFolders;
  private transient Vector commandLabels;
  private transient Vector commandObjects;
  private transient Vector commandClasses;
  /**
   * folders, folderLabels and folderClasses share one index per folder.
   */
  private transient Vector folders;
  private transient Vector folderLabels;
  private transient Vector folderClasses;


  /**
   * The vectors must exist before any add or get, or those calls throw NullPointerException.
   */
  public CommandPlugger()   {
    initVectors();
  }


  public void setLocaleList( String localeList)   {
    this.localeList = localeList;
  }

  protected final void initVectors()   {
    folders = new Vector();
    folderLabels = new Vector();
    folderClasses = new Vector();
    commandNames = new Vector();
    commandTexts = new Vector();
    commandFolders = new Vector();
    commandLabels = new Vector();
    commandObjects = new Vector();
    commandClasses = new Vector();
  }


  /**
   *  Adds a command to a command list.
   */
  protected final void addCommand( String name, String description,
                                   Object commandObject,
                                   String groupName, Class classId)   {
    // Duplicates are rejected before any vector changes, which keeps the parallel vectors the same
    // length.
    if ( commandNames.contains( name))
      throw new IllegalArgumentException( "Command \"" + name +
                                          "\" already added");
    // The label is looked up before anything is added, so a missing key (MissingResourceException)
    // leaves the vectors unchanged; a missing bundle ends the JVM inside loadBundle.
    ResourceBundle resb = loadBundle( classId.getName(), localeList);
    String label = resb.getString( name);
    // An empty or one-character group name places the command at top level, stored as "".
    if ( groupName.length() > 1)   {
      if ( !folders.contains( groupName))
        throw new IllegalArgumentException(
          "Cannot add command to unknown folder \"" + groupName + "\"");
      commandFolders.addElement( groupName);
    } else
      commandFolders.addElement( "");
    commandNames.addElement( name);
    commandTexts.addElement( description);
    commandLabels.addElement( label);
    // A null command object is stored as Boolean.FALSE, and getCommandObject turns any Boolean
    // back into null.
    commandObjects.addElement (commandObject != null ? commandObject : Boolean.FALSE);
    commandClasses.addElement( classId);
  }



  protected final void addFolder( String name,
                                  Class classId) throws IllegalArgumentException   {
    // Does the upper-level folder exist?
    char sep = name.charAt( 0);
    // The first character is taken as the separator, and each later occurrence marks a prefix that
    // must already be a folder; for "/a/b" the prefix "/a" must exist, while the leading "/" is
    // not checked.
    for ( int k = 1;  k < name.length();  k++)
      if ( name.charAt( k) == sep)
        if ( !folders.contains( name.substring( 0, k)))
          throw new IllegalArgumentException(
            "Cannot add unnamed folder \"" + name + "\"");
    // Adding a folder that already exists does nothing, and its label is not reloaded.
    if ( !folders.contains( name))   {
      ResourceBundle resb = loadBundle( classId.getName(), localeList);
      String label = resb.getString( name);
      folders.addElement( name);
      folderLabels.addElement( label);
      folderClasses.addElement( classId);
    }
  }


  /**
   *  Returns number of commands.
   */
  public final int getCommandCount()   {
    return commandNames.size();
  }


  public final String getCommandName( int idx)   {
    return ( String) commandNames.elementAt( idx);
  }


  public final String getCommandLabel( int idx)   {
    return ( String) commandLabels.elementAt( idx);
  }


  public final Object getCommandObject( int idx)   {
    Object obj = commandObjects.elementAt( idx);
    return obj instanceof Boolean ? null : obj;
  }


  /**
   *  Returns the name of the folder where the given command is located in.
   */
  public final String getCommandFolder( String name)   {
    // The name lookups here and below are linear indexOf scans and return null for an unknown
    // name.
    int idx = commandNames.indexOf( name);
    return ( idx >= 0) ? ( String) commandFolders.elementAt( idx) : null;
  }


  public final Class getCommandClass( int idx)   {
    return ( Class) commandClasses.elementAt( idx);
  }


  /**
   *  Returns number of folders.
   */
  public final int getFolderCount()   {
    return folders.size();
  }


  public final String getFolderName( int idx)   {
    return ( String) folders.elementAt( idx);
  }


  public final String getFolderLabel( int idx)   {
    return ( String) folderLabels.elementAt( idx);
  }


  public final String getFolderLabelByName( String name)   {
    int idx = folders.indexOf( name);
    return ( idx >= 0) ? getFolderLabel( idx) : null;
  }


  public final Class getFolderClass( int idx)   {
    return ( Class) folderClasses.elementAt( idx);
  }


  public final ResourceBundle getFolderBundle( int idx)   {
    // The bundle is loaded again on each call; it is not cached.
    return loadBundle( getFolderClass( idx).getName(), localeList);
  }


  /**
   *  Returns folder bundle by name.
   */
  public final ResourceBundle getFolderBundleByName( String name)   {
    int idx = folders.indexOf( name);
    return ( idx >= 0) ? getFolderBundle( idx) : null;
  }


  public final ResourceBundle getCommandBundle( int idx)   {
    return loadBundle( getCommandClass( idx).getName(), localeList);
  }


  /**
   *  Returns the description of a command.
   */
  public final String getCommandDescription( String name)   {
    int idx = commandNames.indexOf( name);
    return ( idx >= 0) ? ( String) commandTexts.elementAt( idx) : null;
  }


  public static ResourceBundle loadBundle( String resourceName, String localeList)   {
    ResourceBundle bundle = null;

    // On Java 1.1 the .properties file is read directly as a resource relative to this class;
    // otherwise the base bundle is loaded with an empty locale. In both cases a missing bundle
    // prints to stderr and calls System.exit(1).
    if ( legacyJava)   {
      try   {
        String fname = "/" + resourceName.replace( '.', '/') + ".properties";
        InputStream inputstream = Environment.getResourceStream(
            (commandPluginClass != null) ? commandPluginClass
                                         : (commandPluginClass = loadClass(
        "beldetia.marvin.plugin.CommandPlugger")), fname);

        if ( inputstream == null)
          throw new IOException();
        try   {
          bundle = new PropertyResourceBundle( inputstream);
        } finally   {
          inputstream.close();
        }
      } catch ( IOException ie)   {
        System.err.println( resourceName + ".properties cannot be loaded");
        System.exit( 1);
      }
    } else
      try   {
        // Loads the base bundle; it also holds the LOCALES property.
        bundle = ResourceBundle.getBundle( resourceName, new Locale( "", ""));
      } catch ( MissingResourceException me)   {
        System.err.println( resourceName + ".properties not found");
        System.exit( 1);
      }

    try   {
      // A LOCALES key overrides the localeList argument; without it the argument is kept.
      localeList = bundle.getString( "LOCALES");
    } catch ( MissingResourceException mex)   {
    }

    if (localeList == null || legacyJava)   {
      return bundle; // no locale list or Java 1.1
    } else   {
      // Set the current locale and get the available ones.
      String localeID;
      // These hold the default locale's language, country and variant, matched by position against
      // the tokens of each ID.
      String[] currLocale = new String[ 3];
      Locale currLoc = Locale.getDefault();
      currLocale[ 0] = currLoc.getLanguage();
      currLocale[ 1] = currLoc.getCountry();
      currLocale[ 2] = currLoc.getVariant();
      // IDs are comma-separated, and each one is split on "_". With default en_US and the list
      // "de,en_US", "de" fails and "en_US" matches both parts, so k ends at 2. A shorter ID such
      // as "en" would also match en_US.
      StringTokenizer stk = new StringTokenizer( localeList, ",");

      while ( stk.hasMoreTokens())   {
        localeID = stk.nextToken();
        StringTokenizer stk2 = new StringTokenizer( localeID, "_");
        boolean matchLocale = true;
        int k;
        for ( k = 0;  stk2.hasMoreTokens();  k++)   {
          String token = stk2.nextToken();
          matchLocale &= token.equals( currLocale[ k]);
        }
        if ( matchLocale)   {
          // Positions after the matched tokens are blanked, so "en" against default en_US loads
          // Locale("en", "", "").
          while ( k < currLocale.length)
            currLocale[ k++] = "";
          return ResourceBundle.getBundle( resourceName, new Locale( currLocale[ 0],
                                                                     currLocale[ 1],
                                                                     currLocale[ 2]));
        }
      }
      // When no listed ID matches, the base bundle loaded above is returned.
      return bundle; // no matching locale in the list

    }
  }

  private static void writeVector( Vector vct, ObjectOutputStream oos) throws IOException   {
    // Each vector is written as its size followed by each element through writeObject, so every
    // element must be serializable.
    oos.writeInt( vct.size());
    for ( int k = 0;  k < vct.size();  k++)
      oos.writeObject( vct.elementAt( k));
  }


  private static Vector readVector( ObjectInputStream ois) throws IOException, ClassNotFoundException   {
    int size = ois.readInt();
    Vector vct = new Vector();
    for ( int k = 0;  k < size;  k++)
      vct.addElement( ois.readObject());
    return vct;
  }


  private void writeState( ObjectOutputStream oos) throws IOException   {
    // readState rejects any version above 0.
    oos.writeByte( 0); // version of class definition
    // Bit 0 records whether localeList follows.
    int flags = 0;
    if ( localeList != null)
      flags |= 1;
    oos.writeInt( flags);
    if ( ( flags & 1) != 0)
      oos.writeObject( localeList);
    // This order must match the reads in readState exactly.
    writeVector( folders, oos);
    writeVector( folderLabels, oos);
    writeVector( folderClasses, oos);
    writeVector( commandNames, oos);
    writeVector( commandLabels, oos);
    writeVector( commandObjects, oos);
    writeVector( commandClasses, oos);
    writeVector( commandFolders, oos);
    writeVector( commandTexts, oos);
  }


  private void readState( ObjectInputStream ois) throws ClassNotFoundException, IOException   {
    int version = ois.readByte();
    if ( version > 0)
      throw new IOException(
        "Cannot deserialize plugger with future version (" + version + ")");
    // Without the flag, localeList keeps its default of null.
    if ( ( ois.readInt() & 1) != 0)
      localeList = (String)ois.readObject();
    folders = readVector( ois);
    folderLabels = readVector( ois);
    folderClasses = readVector( ois);
    commandNames = readVector( ois);
    commandLabels = readVector( ois);
    commandObjects = readVector( ois);
    commandClasses = readVector( ois);
    commandFolders = readVector( ois);
    commandTexts = readVector( ois);
  }


  private void writeObject( ObjectOutputStream oos) throws IOException   {
    // Neither hook calls defaultWriteObject or defaultReadObject; all state goes through
    // writeState and readState.
    writeState( oos);
  }


  private void readObject( ObjectInputStream ois) throws ClassNotFoundException, IOException   {
    readState( ois);
  }


  static Class commandPluginClass;

  static Class loadClass( String className)   {
    try   {
      return Class.forName( className);
    } catch ( ClassNotFoundException ex)   {
      throw new NoClassDefFoundError( ex.getMessage());
    }
  }
}
