package de.zentevex.mqttfx.scripts;

/**
 * Runs the script file of a script action and writes the outcome into the action's result.
 */
public interface Script {

    void execute(ScriptAction scriptAction) throws Exception;
}
