package com.bradania.latex.ui

/**
 * The coediting libraries' licence records, read from the class path. Entries that
 * `Licence.of` cannot build are left out.
 */
fun coeditLicences(): List<Licence> = listOf(
    "Automerge for Java 0.0.9 (MIT)" to listOf("licences/automerge.txt"),
    "OkHttp 4.12.0, Okio (Apache-2.0)" to listOf("licences/apache-2.0.txt"),
).mapNotNull { (name, files) -> Licence.of(name, files, Licence::classPath) }
