/*
 * Stand-in for the maker's core logger, which is not served: debug messages go to slf4j.
 */
package io.ralraro.core.log

import org.slf4j.LoggerFactory

class Logger(private val log: org.slf4j.Logger) {
    fun debug(message: String) = log.debug(message)

    fun debug(e: Throwable) = log.debug(e.message, e)
}

val logger = Logger(LoggerFactory.getLogger("io.ralraro"))
