/*
 * Finds the script files in the "scripts" folder of the configured working directory and turns
 * each one into a ScriptAction. Each action is named from its file name, and all of them run
 * through the single injected Script. Before any listing, the folder is checked. If it is missing,
 * it is created and filled with a bundled demo script and a how-to text taken from the classpath.
 * The actions come back sorted by path, so a file name's prefix decides their order.
 */
package de.zentevex.mqttfx.scripts;

import de.zentevex.mqttfx.configuration.ConfigurationManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class ScriptingManager {

  /**
   * Scripts reach the MqttManager under this binding name.
   */
  public static final String BINDING_NAME_MQTT_CLIENT = "client";

  public static final String DEMO_SCRIPTS_DIRECTORY = "/scripts";
  public static final String DEMO_SCRIPT_NAME = "01__Switch_Fountain_Test.js";
  public static final String DEMO_SCRIPTS_HOWTO_NAME = "HOWTO_ADD_NEW_SCRIPTS.txt";

  private static final String SCRIPT_FILE_EXTENSION = ".js";

  /**
   * Group 1 is an alphanumeric ordering prefix and group 2 is the action name. Files without the
   * double underscore are skipped.
   */
  private static final Pattern FILENAME_ACTION_PATTERN = Pattern.compile( "([0-9a-zA-Z]*)__(.*).js" );

  private static final Logger LOGGER = LogManager.getLogger( ScriptingManager.class );

  public static final String DEFAULT_SCRIPTS_DIRECTORY = "scripts";

  @Inject
  private ConfigurationManager configurationManager;

  @Inject
  private Script script;

  /**
   * Get a list of all scripting actions.
   */
  public List<ScriptAction> getActions() {

    // Ensures the folder exists and holds the demo files before it is listed.
    verifyScriptDirectory();

    List<ScriptAction> actions = new ArrayList<>();
    Path workingDir = Paths.get( configurationManager.getWorkingDir() );

    Path scriptsDir = workingDir.resolve( DEFAULT_SCRIPTS_DIRECTORY );
    try( DirectoryStream<Path> directoryStream = Files.newDirectoryStream( scriptsDir, "*" + SCRIPT_FILE_EXTENSION ) ) {

      // Sort to ensure the required order
      List<Path> toSort = new ArrayList<>();
      for( Path entry : directoryStream ) {
        toSort.add( entry );
      }
      // Sorting by the path string orders the actions by their prefix. For example, "01__B.js"
      // comes before "02__A.js".
      toSort.sort( Comparator.comparing( Path::toString ) );

      for( Path entry : toSort ) {

        // Extracting action name from file name if the name format matches the pattern.
        final Matcher matcher = FILENAME_ACTION_PATTERN.matcher( entry.getFileName().toString() );
        if( matcher.matches() ) {

          // For "01__Switch_Fountain_Test.js", group 2 is "Switch_Fountain_Test", which becomes
          // "Switch Fountain Test".
          String actionName = matcher.group( 2 );
          actionName = actionName.replaceAll( "_", " " );
          LOGGER.info( "Found action with name: " + actionName );

          // Creating action run by the program's script engine
          ScriptAction scriptAction = new ScriptAction( firstCharUpper( actionName ), entry, script );

          actions.add( scriptAction );
        }
      }
    } catch( IOException ex ) {
      // On a read error, the actions collected so far are still returned, which may be none.
      LOGGER.error( "Could not read scripts from directory " + scriptsDir, ex );
    }
    return actions;
  }

  /**
   * Upper-cases only the first character and keeps the string as is if that changes nothing. The
   * value must be non-empty, because charAt(0) throws otherwise.
   */
  protected String firstCharUpper( String value ) {
    final char firstChar = value.charAt( 0 );
    final char firstCharUpper = Character.toUpperCase( firstChar );
    if( firstChar != firstCharUpper ) {
      final char[] chars = value.toCharArray();
      chars[ 0 ] = firstCharUpper;
      return new String( chars );
    }
    return value;
  }

  /**
   * Verifies the script directory. Does also the initial population on first run.
   */
  public boolean verifyScriptDirectory() {
    final Path workingPath = Paths.get( configurationManager.getWorkingDir() );

    final Path scriptPath = workingPath.resolve( DEFAULT_SCRIPTS_DIRECTORY );
    final File scriptsDir = scriptPath.toFile();
    // Population happens only when the folder is missing. An existing folder returns true without
    // its contents being checked.
    if( !scriptsDir.exists() ) {
      LOGGER.info( "Scripts directory does not exists." );
      try {
        scriptsDir.mkdir();

        final URL scriptsResources = ScriptingManager.class.getResource( DEMO_SCRIPTS_DIRECTORY );
        // Without the bundled "/scripts" resource, the folder is created but left empty.
        if( scriptsResources != null ) {

          LOGGER.info( "Creating folder with demo scripts at: " + scriptsDir.getAbsolutePath() );
          final Path demoScriptDest = workingPath.resolve( DEFAULT_SCRIPTS_DIRECTORY ).resolve( DEMO_SCRIPT_NAME );

          try( InputStream in = ScriptingManager.class.getResourceAsStream( DEMO_SCRIPTS_DIRECTORY + "/" + DEMO_SCRIPT_NAME );
               OutputStream out = new FileOutputStream( demoScriptDest.toFile() ) ) {
            byte[] buffer = new byte[ 2048 ];
            int length;
            // Copies the demo script in 2048-byte chunks until read returns -1 at the end of the
            // stream.
            while( ( length = in.read( buffer ) ) > 0 ) {
              out.write( buffer, 0, length );
            }
          }


          LOGGER.info( "Copy scripts howto documentation: " + DEMO_SCRIPTS_HOWTO_NAME );
          final Path howtoDest = workingPath.resolve( DEFAULT_SCRIPTS_DIRECTORY ).resolve( DEMO_SCRIPTS_HOWTO_NAME );
          try( InputStream howtoSource = ScriptingManager.class.getResourceAsStream( DEMO_SCRIPTS_DIRECTORY + "/" + DEMO_SCRIPTS_HOWTO_NAME ) ) {
            // Files.copy throws FileAlreadyExistsException if the target exists. That exception is
            // an IOException, so it leads to the false return below.
            java.nio.file.Files.copy( howtoSource, howtoDest );
          }

        }

      } catch( IOException ex ) {
        LOGGER.error( "Error verifying Scripts Directory", ex );
        return false;
      }
    }

    return true;
  }

}
