package com.bradania.family

/** Whose text a product shows when the bundled product and the listed one both have it. */
enum class FamilyTextPrecedence {
    /** The bundled product's text; the listed one fills only what it lacks. */
    BUNDLED_WINS,
}
