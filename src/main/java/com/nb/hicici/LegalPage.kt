/*
 * Names which legal document is meant: the terms or the privacy policy.
 */
package com.nb.hicici

enum class LegalPage { Terms, Privacy }
