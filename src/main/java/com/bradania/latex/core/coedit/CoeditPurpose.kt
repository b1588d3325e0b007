/*
 * Five coedit purposes, each paired with a fixed lowercase string value.
 */
package com.bradania.latex.core.coedit

enum class CoeditPurpose(val wire: String) {
    FRAME("frame"),
    CHECKPOINT("checkpoint"),
    BLOB("blob"),
    BLOB_NAME("blob-name"),
    PRESENCE("presence"),
}
