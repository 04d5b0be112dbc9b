/*
 * Stores per-section form settings and a one-time warning flag in a single private
 * SharedPreferences file named app_preferences. Each section (kusa_, pixai_, piclumen_, krea_) has
 * one save method that writes all its fields in one editor batch. Each field has its own getter,
 * which falls back to a hard-coded default when the key is absent. Writes use apply, so a getter
 * called right after a save already sees the new values in memory.
 */
package com.nordatix.downloader.utils

import android.content.Context
import android.content.SharedPreferences

object PreferencesManager {
    private const val KEY_MODELS_WARNING_SHOWN = "models_warning_shown"

    private const val KEY_KUSA_PROMPT = "kusa_prompt"
    private const val KEY_KUSA_RATIO = "kusa_ratio"
    private const val KEY_KUSA_AMOUNT = "kusa_amount"
    private const val KEY_KUSA_STYLE_ID = "kusa_style_id"

    private const val KEY_PIXAI_PROMPT = "pixai_prompt"
    private const val KEY_PIXAI_MODEL_ID = "pixai_model_id"
    private const val KEY_PIXAI_NEGATIVE_PROMPT = "pixai_negative_prompt"
    private const val KEY_PIXAI_SEED = "pixai_seed"
    private const val KEY_PIXAI_NSFW = "pixai_nsfw"
    private const val KEY_PIXAI_SCALE = "pixai_scale"
    private const val KEY_PIXAI_RATIO = "pixai_ratio"

    /**
     * Every method calls this instead of holding a field, so the object keeps no Context
     * reference. Android returns the same in-memory instance for the same file name, so repeated
     * lookups are cheap.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    }

    /**
     * Returns false until setModelsWarningShown has run, which includes a fresh install and any
     * time after resetModelsWarning.
     */
    fun hasShownModelsWarning(context: Context): Boolean {
        return getPreferences(context).getBoolean(KEY_MODELS_WARNING_SHOWN, false)
    }

    fun setModelsWarningShown(context: Context) {
        getPreferences(context).edit().putBoolean(KEY_MODELS_WARNING_SHOWN, true).apply()
    }

    /**
     * Writes false explicitly rather than removing the key, and hasShownModelsWarning reads both
     * cases as false.
     */
    fun resetModelsWarning(context: Context) {
        getPreferences(context).edit().putBoolean(KEY_MODELS_WARNING_SHOWN, false).apply()
    }

    // Kusa Config
    fun saveKusaConfig(context: Context, prompt: String, ratio: String, amount: String, styleId: String) {
        // All four keys go into one editor, so the section is replaced as a unit. apply updates
        // memory at once, writes to disk in the background and reports no failure.
        getPreferences(context).edit()
            .putString(KEY_KUSA_PROMPT, prompt)
            .putString(KEY_KUSA_RATIO, ratio)
            .putString(KEY_KUSA_AMOUNT, amount)
            .putString(KEY_KUSA_STYLE_ID, styleId)
            .apply()
    }

    /**
     * Changes only the style id and leaves the other kusa_ keys as they were, unlike
     * saveKusaConfig.
     */
    fun saveKusaStyleId(context: Context, styleId: String) {
        getPreferences(context).edit().putString(KEY_KUSA_STYLE_ID, styleId).apply()
    }

    /**
     * The elvis fallback only satisfies the nullable return of getString, because an absent key
     * already yields the same default; each default therefore appears twice, and both copies must
     * change together. Amount and style id are kept as text for callers to parse, so a never-saved
     * amount reads as "1".
     */
    fun getKusaPrompt(context: Context): String = getPreferences(context).getString(KEY_KUSA_PROMPT, "") ?: ""
    fun getKusaRatio(context: Context): String = getPreferences(context).getString(KEY_KUSA_RATIO, "9:16") ?: "9:16"
    fun getKusaAmount(context: Context): String = getPreferences(context).getString(KEY_KUSA_AMOUNT, "1") ?: "1"
    fun getKusaStyleId(context: Context): String = getPreferences(context).getString(KEY_KUSA_STYLE_ID, "14") ?: "14"

    // PixAI Config
    fun savePixAIConfig(
        context: Context,
        prompt: String,
        modelId: String,
        negativePrompt: String,
        seed: String,
        nsfw: Boolean,
        scale: Float,
        ratio: String
    ) {
        // Scale is the only float and nsfw the only boolean in this section. Each key must keep
        // the type it is written with, because reading it through a getter of a different type
        // throws ClassCastException.
        getPreferences(context).edit()
            .putString(KEY_PIXAI_PROMPT, prompt)
            .putString(KEY_PIXAI_MODEL_ID, modelId)
            .putString(KEY_PIXAI_NEGATIVE_PROMPT, negativePrompt)
            .putString(KEY_PIXAI_SEED, seed)
            .putBoolean(KEY_PIXAI_NSFW, nsfw)
            .putFloat(KEY_PIXAI_SCALE, scale)
            .putString(KEY_PIXAI_RATIO, ratio)
            .apply()
    }

    fun getPixAIPrompt(context: Context): String = getPreferences(context).getString(KEY_PIXAI_PROMPT, "") ?: ""
    fun getPixAIModelId(context: Context): String = getPreferences(context).getString(KEY_PIXAI_MODEL_ID, "") ?: ""
    fun getPixAINegativePrompt(context: Context): String = getPreferences(context).getString(KEY_PIXAI_NEGATIVE_PROMPT, "") ?: ""
    fun getPixAISeed(context: Context): String = getPreferences(context).getString(KEY_PIXAI_SEED, "") ?: ""
    fun getPixAINsfw(context: Context): Boolean = getPreferences(context).getBoolean(KEY_PIXAI_NSFW, false)
    fun getPixAIScale(context: Context): Float = getPreferences(context).getFloat(KEY_PIXAI_SCALE, 6f)
    fun getPixAIRatio(context: Context): String = getPreferences(context).getString(KEY_PIXAI_RATIO, "9:16") ?: "9:16"

    // Piclumen Config
    private const val KEY_PICLUMEN_PROMPT = "piclumen_prompt"
    private const val KEY_PICLUMEN_MODEL_ID = "piclumen_model_id"
    private const val KEY_PICLUMEN_RATIO = "piclumen_ratio"
    private const val KEY_PICLUMEN_STEPS = "piclumen_steps"
    private const val KEY_PICLUMEN_CFG = "piclumen_cfg"
    private const val KEY_PICLUMEN_SEED = "piclumen_seed"

    fun savePiclumenConfig(
        context: Context,
        prompt: String,
        modelId: String,
        ratio: String,
        steps: String,
        cfg: String,
        seed: String
    ) {
        // Steps, cfg and seed are stored as the caller's text with no parsing or range check, so
        // an invalid number saved here comes back unchanged from the getters.
        getPreferences(context).edit()
            .putString(KEY_PICLUMEN_PROMPT, prompt)
            .putString(KEY_PICLUMEN_MODEL_ID, modelId)
            .putString(KEY_PICLUMEN_RATIO, ratio)
            .putString(KEY_PICLUMEN_STEPS, steps)
            .putString(KEY_PICLUMEN_CFG, cfg)
            .putString(KEY_PICLUMEN_SEED, seed)
            .apply()
    }

    fun getPiclumenPrompt(context: Context): String = getPreferences(context).getString(KEY_PICLUMEN_PROMPT, "") ?: ""
    fun getPiclumenModelId(context: Context): String = getPreferences(context).getString(KEY_PICLUMEN_MODEL_ID, "") ?: ""
    fun getPiclumenRatio(context: Context): String = getPreferences(context).getString(KEY_PICLUMEN_RATIO, "9:16") ?: "9:16"
    fun getPiclumenSteps(context: Context): String = getPreferences(context).getString(KEY_PICLUMEN_STEPS, "20") ?: "20"
    fun getPiclumenCfg(context: Context): String = getPreferences(context).getString(KEY_PICLUMEN_CFG, "3") ?: "3"
    /**
     * An empty seed is the default, as in the other sections, so a getter cannot tell an unsaved
     * seed from one saved as empty.
     */
    fun getPiclumenSeed(context: Context): String = getPreferences(context).getString(KEY_PICLUMEN_SEED, "") ?: ""

    // Krea Config
    private const val KEY_KREA_PROMPT = "krea_prompt"
    private const val KEY_KREA_RATIO = "krea_ratio"
    private const val KEY_KREA_STEPS = "krea_steps"
    private const val KEY_KREA_CFG_SCALE = "krea_cfg_scale"
    private const val KEY_KREA_PROVIDER = "krea_provider"
    private const val KEY_KREA_SEED = "krea_seed"

    fun saveKreaConfig(
        context: Context,
        prompt: String,
        ratio: String,
        steps: String,
        cfgScale: String,
        provider: String,
        seed: String
    ) {
        getPreferences(context).edit()
            .putString(KEY_KREA_PROMPT, prompt)
            .putString(KEY_KREA_RATIO, ratio)
            .putString(KEY_KREA_STEPS, steps)
            .putString(KEY_KREA_CFG_SCALE, cfgScale)
            .putString(KEY_KREA_PROVIDER, provider)
            .putString(KEY_KREA_SEED, seed)
            .apply()
    }

    fun getKreaPrompt(context: Context): String = getPreferences(context).getString(KEY_KREA_PROMPT, "") ?: ""
    fun getKreaRatio(context: Context): String = getPreferences(context).getString(KEY_KREA_RATIO, "9:16") ?: "9:16"
    /**
     * Defaults differ from the piclumen_ section: 25 steps and a cfg scale of "3.5", both still
     * kept as strings.
     */
    fun getKreaSteps(context: Context): String = getPreferences(context).getString(KEY_KREA_STEPS, "25") ?: "25"
    fun getKreaCfgScale(context: Context): String = getPreferences(context).getString(KEY_KREA_CFG_SCALE, "3.5") ?: "3.5"
    fun getKreaProvider(context: Context): String = getPreferences(context).getString(KEY_KREA_PROVIDER, "qwen") ?: "qwen"
    fun getKreaSeed(context: Context): String = getPreferences(context).getString(KEY_KREA_SEED, "") ?: ""
}
