package com.bradania.latex.core

/**
 * Only main and compiler carry over; the device id is always fresh.
 */
fun ProjectConfig.Companion.adopting(carried: ProjectConfig?): ProjectConfig = ProjectConfig(
    serverID = "p" + randomName(),        // fresh identity, never the carried one's
    main = carried?.main,
    compiler = carried?.compiler,
    localID = randomName(),
)
