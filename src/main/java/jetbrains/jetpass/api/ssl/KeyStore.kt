package jetbrains.jetpass.api.ssl

import jetbrains.jetpass.api.IdItem

/**
 * Stored keys and certificates the server uses for TLS connections.
 */
interface KeyStore : IdItem

/**
 * A stored certificate.
 */
interface Certificate : IdItem
