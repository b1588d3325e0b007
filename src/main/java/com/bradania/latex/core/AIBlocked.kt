package com.bradania.latex.core

/** Why the AI features are not available on this surface. */
enum class AIBlocked { NOT_OFFERED, DEVICE_UNAVAILABLE, NEEDS_SETUP, NEEDS_PAIRING }
