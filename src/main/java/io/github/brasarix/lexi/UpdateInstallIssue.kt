/*
 * Two constants naming update-install issues: AllowSource and InstallerUnavailable.
 */
package io.github.brasarix.lexi

enum class UpdateInstallIssue { AllowSource, InstallerUnavailable }
