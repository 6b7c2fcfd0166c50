/*
 * Defines the two levels, INFO and WARN, that grade each QualityNote about the recording.
 */
package com.pelbevio.beep.sprint

enum class Severity { INFO, WARN }
