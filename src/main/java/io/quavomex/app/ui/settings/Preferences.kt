/*
 * Declares the app's DataStore settings file and the keys used in it. Every key is a string key,
 * so settings that hold numbers or on/off values are stored as text and parsed by whatever reads
 * them. The quoted key names are what is persisted on the device, so renaming one makes existing
 * saved values unreachable under the new key.
 */
package io.quavomex.app.ui.settings

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** The app's one settings store. */
val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * The constant names can change freely, but the quoted strings must stay the same for stored
 * settings to be found.
 */
internal val KEY_PAPER = stringPreferencesKey("pdf_paper")

internal val KEY_ORIENTATION = stringPreferencesKey("pdf_orientation")

internal val KEY_PAPER_WIDTH = stringPreferencesKey("pdf_width_mm")

internal val KEY_PAPER_HEIGHT = stringPreferencesKey("pdf_height_mm")

internal val KEY_MARGIN = stringPreferencesKey("pdf_margin_mm")

internal val KEY_THEME = stringPreferencesKey("display_theme")

internal val KEY_GALLERY = stringPreferencesKey("scanner_gallery")

/**
 * The limit is stored as text like every key here, so a missing or unparsable value has to be
 * handled where it is read.
 */
internal val KEY_BATCH_LIMIT = stringPreferencesKey("batch_limit")

internal val KEY_DEFAULT_MODE = stringPreferencesKey("default_scan_mode")

internal val KEY_LANGUAGE = stringPreferencesKey("app_language")

internal val KEY_SINGLE_FILTER = stringPreferencesKey("single_default_filter")

internal val KEY_BATCH_FILTER = stringPreferencesKey("batch_default_filter")

internal val KEY_SCAN_QUALITY = stringPreferencesKey("scan_image_quality")

internal val KEY_AUTO_OCR = stringPreferencesKey("auto_ocr")

internal val KEY_SAVE_ALBUM = stringPreferencesKey("save_album")

internal val KEY_SHOW_PAGE_DETAILS = stringPreferencesKey("show_page_details")

internal val KEY_SHOW_TAGS = stringPreferencesKey("show_tags")

internal val KEY_ANTI_SHAKE = stringPreferencesKey("camera_anti_shake")

internal val KEY_CROP_POLICY = stringPreferencesKey("camera_crop_policy")

/** Default PDF export quality, stored as the quality's label. */
internal val KEY_QUALITY = stringPreferencesKey("pdf_quality")

internal val KEY_START_CAMERA = stringPreferencesKey("start_camera")

internal val KEY_NAME_TEMPLATE = stringPreferencesKey("name_template")

/**
 * Base address the OCR models are downloaded from instead of the catalog's own (each model keeps
 * its file name); unset means the catalog's address.
 */
internal val KEY_OCR_MODEL_BASE = stringPreferencesKey("ocr_model_base")
