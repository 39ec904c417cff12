/*
 * Holds one runnable script entry: a display name, the script file path, the Script that runs it,
 * and a CommandResult. execute hands this object to the Script, which fills the result through the
 * setters. Afterwards execute logs the outcome and reports success from that result. An entry
 * named "Separator" in any letter case stands for a menu separator rather than a script.
 */
package de.zentevex.mqttfx.scripts;

import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScriptAction {


  private static final Logger LOGGER = LogManager.getLogger( ScriptAction.class );

  private static final String ACTION_NAME_SEPARATOR = "Separator";

  public static final int EXIT_CODE_ERROR = -1;

  /**
   * The name of this action as it will appear in the UI
   */
  private String name;

  /**
   * The path of the file containing the script
   */
  private Path scriptPath;

  private Script script;

  /**
   * The result as returned by the script
   */
  private CommandResult result;

  /**
   * Both constructors start with a fresh CommandResult, so the result setters work on a new
   * action.
   */
  public ScriptAction() {
    this.result = new CommandResult();
  }

  public ScriptAction( String name, Path scriptPath, Script script ) {
    this.name = name;
    this.scriptPath = scriptPath;
    this.script = script;
    this.result = new CommandResult();
  }

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public Path getScriptPath() {
    return scriptPath;
  }

  public void setScriptPath( Path scriptPath ) {
    this.scriptPath = scriptPath;
  }

  public Script getScript() {
    return script;
  }

  public void setScript( Script script ) {
    this.script = script;
  }

  public CommandResult getResult() {
    return result;
  }

  public void setResult( CommandResult result ) {
    this.result = result;
  }

  /**
   * Returns null only when the result has been set to null. Otherwise it returns whatever
   * CommandResult reports.
   */
  public Boolean isOk() {
    if( result == null ) {
      return null;
    }
    return result.isOk();
  }

  public void setExitCodeOk() {
    this.result.setExitCodeOk();
  }


  /**
   * Returns null when no script is attached. Any exception from the script is logged and
   * swallowed, so the caller learns of failure only through the returned isOk value.
   */
  public Boolean execute() {

    if( script == null ) {
      return null;
    }
    try {
      // The script receives this action, so it can set the exit code and result text, or sleep,
      // during the run.
      script.execute( this );
      // A recorded throwable takes precedence in the log over the normal result text.
      String throwableText = getThrowableText();
      if( throwableText != null ) {
        LOGGER.info( "Script error for database action '{}' ({}) was: ({}) {}", new Object[]{ name, scriptPath, getExitCode(), throwableText } );
      } else {
        LOGGER.info( "Result of script '{}' ({}) was: ({}) {}", new Object[]{ name, scriptPath, getExitCode(), getResultText() } );
      }
    } catch( Exception e ) {
      LOGGER.info( "Script execution exception for database action '{}' ({}): ({}) {}", new Object[]{ name, scriptPath, getExitCode(), e } );
    }

    return isOk();
  }


  /**
   * A missing result reads as EXIT_CODE_ERROR, which is -1.
   */
  public int getExitCode() {
    if( result == null ) {
      return EXIT_CODE_ERROR;
    }
    return result.getExitCode();
  }

  public void setExitCode( int exitCode ) {
    result.setExitCode( exitCode );
  }

  public String getResultText() {
    if( result == null ) {
      return null;
    }

    // When the result holds a throwable, its text replaces the normal result text.
    String throwableText = getThrowableText();
    if( throwableText != null ) {
      return throwableText;
    }
    return result.getResult();

  }

  public void setResultText( String resultText ) {
    result.setResult( resultText );
  }

  public String getThrowableText() {
    // Reads result without a null check, so result must be set before this is called.
    Throwable throwable = result.getThrowable();
    if( throwable == null ) {
      return null;
    }

    // For example, this gives "java.io.IOException: x\ncaused by: null" when the throwable has no
    // cause.
    return throwable + "\ncaused by: " + throwable.getCause();
  }

  public boolean isSeparator() {
    return ACTION_NAME_SEPARATOR.equalsIgnoreCase( name );
  }

  @Override
  public String toString() {
    return "ScriptAction{" +
      "name=" + name +
      ", scriptPath=" + scriptPath +
      ", result=" + result +
      '}';
  }


  /**
   * Gives the script a way to pause its own thread, which is the thread that runs execute.
   */
  public void sleep( long milliseconds ) throws InterruptedException {
    Thread.sleep( milliseconds );
  }
}
