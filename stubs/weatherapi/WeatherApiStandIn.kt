/*
 * Stand-in for the weather API server: answers GET /{apikey}/hourly10day/q/{lat},{lon}.json on the
 * loopback address with an hourly forecast built from a data file. Each row of the file is
 * "day offset,hour,condition,chance of rain,temperature"; the day offset becomes a day of the month
 * from the clock. The file is read on each request. Run it with the README's command, or start it
 * in-process with start().
 */
package weatherapi

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Calendar

object WeatherApiStandIn {
    private val forecastPath = Regex("^/[^/]+/hourly10day/q/-?[0-9.]+,-?[0-9.]+\\.json$")

    fun start(port: Int, dataFile: File): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            val found = forecastPath.matches(exchange.requestURI.path)
            val body = (if (found) forecastJson(dataFile) else "{\"error\":\"not found\"}").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }

    private fun forecastJson(dataFile: File): String {
        val hours = dataFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
            val (dayOffset, hour, condition, chanceOfRain, temperature) = line.split(",").map { it.trim() }
            val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, dayOffset.toInt()) }
            val dayOfMonth = String.format("%02d", day.get(Calendar.DAY_OF_MONTH))
            "{\"FCTTIME\":{\"mday_padded\":\"$dayOfMonth\",\"hour\":\"$hour\"},\"condition\":\"$condition\"," +
                    "\"pop\":\"$chanceOfRain\",\"temp\":{\"metric\":\"$temperature\"}}"
        }
        return "{\"hourly_forecast\":[${hours.joinToString(",")}]}"
    }

    /** Arguments: port (default 8080) and data file (default stubs/weatherapi/sample-forecast.csv). */
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(0)?.toInt() ?: 8080
        val server = start(port, File(args.getOrNull(1) ?: "stubs/weatherapi/sample-forecast.csv"))
        println("Weather API stand-in on http://127.0.0.1:${server.address.port}/")
    }
}
