/*
 * Sends each log4j event as one UTF-8 text line over a TCP socket that is opened when the appender
 * is built.
 */
package com.dalvatra.jmlogdv.appender

import org.apache.log4j.AppenderSkeleton
import org.apache.log4j.spi.LoggingEvent
import java.io.PrintWriter
import java.net.Socket

/**
 * @Description 在线日志Appender, 每条日志作为一行文本发送到 host:port
 */
class SocketLogAppender(host: String, port: Int) : AppenderSkeleton() {
    private val socket = Socket(host, port)
    /**
     * Auto-flush is on, so each println pushes its line out at once.
     */
    private val writer = PrintWriter(socket.getOutputStream().bufferedWriter(Charsets.UTF_8), true)

    override fun append(event: LoggingEvent) {
        writer.println("${event.level} ${event.loggerName}: ${event.renderedMessage}")
    }

    override fun close() {
        closed = true
        socket.close()
    }

    override fun requiresLayout() = false
}
