/*
 * A mutable holder that a script runner fills in step by step, and callers read once the run is
 * over.
 */
package de.zentevex.mqttfx.scripts;

/**
 * The outcome of a script run: its exit code, its result text and what it threw, if anything.
 */
public class CommandResult {

    public static final int EXIT_CODE_OK = 0;

    /**
     * Starts at the error code, so a result that is never marked ok reports failure.
     */
    private int exitCode = ScriptAction.EXIT_CODE_ERROR;

    private String result;

    private Throwable throwable;

    /**
     * Any exit code other than 0 reads as not ok; the boxed value is never null.
     */
    public Boolean isOk() {
        return exitCode == EXIT_CODE_OK;
    }

    public void setExitCodeOk() {
        exitCode = EXIT_CODE_OK;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        // Fields that were never set print as "null".
        return "CommandResult{exitCode=" + exitCode + ", result=" + result + ", throwable=" + throwable + '}';
    }
}
