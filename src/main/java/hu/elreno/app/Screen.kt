package hu.elreno.app

/**
 * Private at top level, so usable only inside this file.
 */
private enum class Screen { LOGIN, PAIR, STATUS }
