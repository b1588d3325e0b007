/*
 * Infers which reference manager produced a set of bibliography entries, serialized under
 * lowercase names; any Mendeley sign returns at once, while Zotero is reported only after all
 * entries are scanned.
 */
package com.bradania.latex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BibOrigin {
    @SerialName("mendeley") MENDELEY,
    @SerialName("zotero") ZOTERO,
    @SerialName("none") NONE;
    
    companion object {
        // Guesses the reference manager from Mendeley-specific fields and attachment paths.
        fun of(entries: List<BibEntry>): BibOrigin {
            var zotero = false
            
            for (entry in entries) {
                if (entry.fields.containsKey("mendeley-groups") || 
                    entry.fields.containsKey("mendeley-tags")) {
                    return MENDELEY
                }
                
                val file = entry.fields["file"]?.lowercase() ?: continue
                if ("mendeley" in file) return MENDELEY
                // A "storage" path counts as Zotero unless a later entry shows Mendeley.
                if ("zotero" in file || "storage" in file) zotero = true
            }
            
            return if (zotero) ZOTERO else NONE
        }
    }
}
