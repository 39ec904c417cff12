package de.zentevex.mqttfx.scripts;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.io.Reader;
import java.nio.file.Files;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Runs a script action's JavaScript file with the Nashorn engine, the application's MQTT client
 * bound as "client". Every run gets a new engine and a new result: on success the exit code is ok
 * and the result is the value of the script's last statement, on failure the result holds what
 * was thrown.
 */
@Singleton
public class NashornScript implements Script {

    // Looked up at run time: the client model, which builds the actions, is among the client's own
    // dependencies.
    @Inject
    private Provider<MqttManager> mqttManager;

    @Override
    public void execute(ScriptAction scriptAction) {
        CommandResult result = new CommandResult();
        scriptAction.setResult(result);
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        engine.put(ScriptingManager.BINDING_NAME_MQTT_CLIENT, mqttManager.get());
        try (Reader reader = Files.newBufferedReader(scriptAction.getScriptPath())) {
            Object value = engine.eval(reader);
            result.setExitCodeOk();
            result.setResult(String.valueOf(value));
        } catch (Exception ex) {
            result.setThrowable(ex);
        }
    }
}
