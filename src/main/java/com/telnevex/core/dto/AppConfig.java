package com.telnevex.core.dto;

/**
 * The app's own settings (AppConfigUtils.Get).
 */
public class AppConfig {
    /**
     * Which crashes are reported: "" or "none" (all), "refuse" (none), "ex[cls,..]", "in[cls,..]",
     * or a JSON {vConfig, sendConfig} (see AppExceptionHandler).
     */
    private String errorRecTactics;

    public String getErrorRecTactics() {
        return errorRecTactics;
    }

    public void setErrorRecTactics(String errorRecTactics) {
        this.errorRecTactics = errorRecTactics;
    }
}
