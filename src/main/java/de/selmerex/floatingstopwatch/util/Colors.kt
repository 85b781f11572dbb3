/*
 * Holds four five-entry palettes of #AARRGGBB color strings, each with the same 99 alpha so all
 * are partly transparent. The shadow arrays repeat the pause and running values, and @JvmStatic
 * gives Java callers static getters.
 */
package de.selmerex.floatingstopwatch.util

object Colors {

    @JvmStatic
    val pauseColors = arrayOf(
        "#99e51c23",
        "#99e91e63",
        "#999c27b0",
        "#99673ab7",
        "#993f51b5"
    )

    @JvmStatic
    val runningColors = arrayOf(
        "#99009688",
        "#99259b24",
        "#998bc34a",
        "#99cddc39",
        "#99ffeb3b"
    )

    @JvmStatic
    val shadowRunningColors = arrayOf(
        "#99009688",
        "#99259b24",
        "#998bc34a",
        "#99cddc39",
        "#99ffeb3b"
    )

    @JvmStatic
    val shadowPauseColors = arrayOf(
        "#99e51c23",
        "#99e91e63",
        "#999c27b0",
        "#99673ab7",
        "#993f51b5"
    )
}
