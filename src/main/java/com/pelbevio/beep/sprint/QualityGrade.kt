/*
 * Three-level footage grade; FootageQuality.assess gives POOR for two or more warnings, FAIR for
 * one, otherwise GOOD.
 */
package com.pelbevio.beep.sprint

enum class QualityGrade { GOOD, FAIR, POOR }
