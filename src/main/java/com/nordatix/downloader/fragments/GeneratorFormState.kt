/*
 * Thin getters and setters over the MutableState holders of the generator forms. Each setter
 * writes value, which recomposes every composable that read that state, and each getter returns
 * the current value.
 */
package com.nordatix.downloader.fragments

import androidx.compose.runtime.MutableState

// Accessors of the generator screens' form state, as the shared actions call them.

internal fun getPrompt(state: MutableState<String>): String = state.value

internal fun setPrompt(state: MutableState<String>, value: String) { state.value = value }

internal fun getModelId(state: MutableState<String>): String = state.value

internal fun setModelId(state: MutableState<String>, value: String) { state.value = value }

internal fun getRatio(state: MutableState<String>): String = state.value

internal fun setRatio(state: MutableState<String>, value: String) { state.value = value }

internal fun getSteps(state: MutableState<String>): String = state.value

internal fun setSteps(state: MutableState<String>, value: String) { state.value = value }

internal fun getCfg(state: MutableState<String>): String = state.value

internal fun setCfg(state: MutableState<String>, value: String) { state.value = value }

internal fun getSeedText(state: MutableState<String>): String = state.value

internal fun setSeedText(state: MutableState<String>, value: String) { state.value = value }

/**
 * For the Piclumen screen's holder, null means no image has been generated yet.
 */
internal fun getImageUrl(state: MutableState<String?>): String? = state.value

internal fun setShowWarningDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
