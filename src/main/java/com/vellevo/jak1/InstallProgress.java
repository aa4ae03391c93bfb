package com.vellevo.jak1;

import org.json.JSONObject;

/**
 * Maps the backend's pipeline progress to one overall 0-100 value.
 *
 * The backend reports per-phase percentages (each phase restarts at 0-100)
 * and a plain-text "message"; the stage comes from a "stage" field when
 * present, otherwise it is recovered from the message text.
 */
final class InstallProgress {
    /** Number of stages in the install pipeline. */
    static final int STAGE_COUNT = 5;
    /** Share of the install each stage represents, in pipeline order. */
    private static final int[] WEIGHT = {15, 15, 35, 30, 5};

    private InstallProgress() {
    }

    /** Stage from the structured "stage" field, or parsed from "message" if absent. */
    static int stage(JSONObject msg) {
        // A "stage" field that isn't an int yields -1, without falling back to the message.
        return msg.has("stage") ? msg.optInt("stage", -1) : stage(msg.optString("message"));
    }

    /**
     * One overall 0-99 value across all stages; 0 when the message isn't a
     * recognized pipeline stage.
     */
    static int overall(JSONObject msg) {
        return overall(stage(msg), msg.optInt("percent", -1));
    }

    static int overall(String message, int percent) {
        return overall(stage(message), percent);
    }

    private static int overall(int stage, int percent) {
        // stage must be below STAGE_COUNT, since WEIGHT is indexed directly.
        if (stage < 0) return 0;
        int base = 0;
        // The weights sum to 100, so base is the percent already completed by earlier stages.
        for (int s = 0; s < stage; s++) base += WEIGHT[s];
        // A missing or negative percent counts as 0, and values over 100 are capped.
        int p = (percent < 0) ? 0 : Math.min(100, percent);
        // For example, stage 2 at 50% gives 15+15+35*50/100 = 47. The cap keeps the result at 99,
        // even at the end of the last stage.
        return Math.min(99, base + WEIGHT[stage] * p / 100);
    }

    /** 0-based stage from a backend message; -1 if it isn't a pipeline message. */
    static int stage(String message) {
        if (message == null) return -1;
        // Prefix tests, so the two "Preparando…" and two "Comprobando…" messages must stay
        // distinct. Pre-pipeline messages report no stage.
        if (message.startsWith("Preparando la instalación")
                || message.startsWith("Comprobando que la ISO")
                || message.startsWith("Iniciando")) return -1; // pre-pipeline
        if (message.startsWith("Preparando las herramientas")
                || message.startsWith("Copiando la ISO")) return 0;
        if (message.startsWith("Comprobando el juego")
                || message.startsWith("Extrayendo")) return 1;
        if (message.startsWith("Preparando escenarios")) return 2;
        if (message.startsWith("Compilando")) return 3;
        if (message.startsWith("Finalizando")
                || message.startsWith("Guardando")) return 4;
        return -1;
    }
}
