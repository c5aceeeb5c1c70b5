/*
 * Defines the app's fixed palette as top-level Compose Color constants in 0xAARRGGBB form: a dark
 * set prefixed Beidou and a light set covering backgrounds, text tiers, strokes and status tints.
 * Every value is fully opaque except the two glass colors.
 */
package com.galretix.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * BeidouBg, BeidouPanel, BeidouBlue, BeidouGreen, BeidouRed and BeidouText feed the dark scheme in
 * Theme.kt; BeidouPanelSoft, BeidouSubtle and BeidouStroke are not used there.
 */
val BeidouBg = Color(0xFF080D16)
val BeidouPanel = Color(0xFF101827)
val BeidouPanelSoft = Color(0xFF162033)
val BeidouBlue = Color(0xFF5EA1FF)
val BeidouGreen = Color(0xFF48D597)
val BeidouRed = Color(0xFFFF6363)
val BeidouText = Color(0xFFF5F8FF)
val BeidouSubtle = Color(0xFF94A3B8)
val BeidouStroke = Color(0xFF263247)

val LightBg = Color(0xFFF5F8FC)
val LightBgTop = Color(0xFFEDF4FF)
val LightCardBg = Color(0xFFFFFFFF)
val LightPrimary = Color(0xFF2D7DDD)
val LightPrimaryDeep = Color(0xFF1B5EB8)
val LightPrimarySoft = Color(0xFF60A5FA)
val LightPrimaryTint = Color(0xFFDCEAFB)
val LightText = Color(0xFF1A2A40)
val LightTextSecondary = Color(0xFF5A6B80)
val LightTextMuted = Color(0xFF8A9BB0)
val LightStroke = Color(0xFFD8E2EE)
val LightStrokeStrong = Color(0xFFBBCADA)
val LightSuccess = Color(0xFF34C759)
val LightDanger = Color(0xFFEF4444)
val LightWarning = Color(0xFFF59E0B)
val LightGold = Color(0xFF2389B9)

// Translucent white fill and border for glass-style cards.
val LightGlassBg = Color(0x8CFFFFFF)
val LightGlassBorder = Color(0x99FFFFFF)
