// Stand-in for the app's backend service (the host the code names): the media extractor for the
// six platforms and the four image generators cannot be had here, so this small HTTP server on
// loopback answers the same endpoints the app calls. Every reply is computed from the request:
// media and images point back at this server, which serves plain-colour PNGs of the asked size
// and a few bytes for videos and audio. A link it cannot handle gets an error status.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.abs

class StandInService(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        // Image loads arrive in parallel, so each exchange gets a thread of its own.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, json(mapOf("error" to (e.message ?: "error"))))
            }
        }
    }

    fun start(): StandInService = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val query = parseQuery(exchange.requestURI.rawQuery)
        when {
            path.startsWith("/image/") -> sendImage(exchange, path)
            path.startsWith("/media/") -> send(exchange, 200, "media ${path}".toByteArray(), "application/octet-stream")
            path == "/ai/krea" -> send(exchange, 200, json(mapOf("image_urls" to listOf(generatedImage(query, sizeOf(query))))))
            path == "/ai/piclumen/models" -> send(exchange, 200, json(piclumenModels()))
            path == "/ai/piclumen" -> send(exchange, 200, json(generation(query, 1)))
            path == "/ai/pixai/models" -> send(exchange, 200, json(pixAIModels(query)))
            path == "/ai/pixai" -> send(exchange, 200, json(generation(query, 1)))
            path == "/ai/kusa/styles" -> send(exchange, 200, json(kusaStyles(query["page"]?.toIntOrNull() ?: 1)))
            path == "/ai/kusa" -> {
                val amount = (query["amount"]?.toIntOrNull() ?: 1).coerceIn(1, 4)
                val reply = generation(query, amount)
                send(exchange, 200, json(reply + mapOf("success" to true, "taskId" to "task-${key(query)}", "totalResults" to amount)))
            }
            else -> {
                val platform = path.removePrefix("/")
                val link = query["url"]
                val id = link?.let { linkId(platform, it) }
                if (id == null) {
                    send(exchange, 404, json(mapOf("error" to "Cannot handle this link")))
                } else {
                    send(exchange, 200, json(mediaReply(platform, link, id)))
                }
            }
        }
    }

    /** Where each platform's links carry the post's id; a link that matches none is not handled. */
    private val idPatterns = mapOf(
        "instagram" to Regex("instagram\\.com/(?:p|reels?|tv|share(?:/p|/reel)?)/([\\w-]+)"),
        "tiktok" to Regex("(?:tiktok\\.com/.*/video/|v[mt]\\.tiktok\\.com/)([\\w-]+)"),
        "facebook" to Regex("facebook\\.com/(?:watch/?\\?v=|share/[pvr]/|video/|photo/|[\\w.]+/(?:posts|videos)/)([\\w-]+)"),
        "x" to Regex("(?:x|twitter)\\.com/\\w+/status/(\\d+)"),
        "pinterest" to Regex("(?:pinterest\\.[\\w.]+/pin/|pin\\.it/)([\\w-]+)"),
        "threads" to Regex("threads\\.(?:net|com)/(?:@[\\w.]+/post|t)/([\\w-]+)")
    )

    private fun linkId(platform: String, link: String): String? =
        idPatterns[platform]?.find(link)?.groupValues?.get(1)

    private fun mediaReply(platform: String, link: String, id: String): Map<String, Any?> {
        val count = 1 + abs(id.hashCode()) % 3
        val thumb = image(id, 320, 180)
        fun media(i: Int, ext: String) = "${baseUrl}media/$platform/$id/$i.$ext"
        return when (platform) {
            "instagram" -> mapOf("url" to link, "media" to (0 until count).map { i ->
                val video = i % 2 == 0
                mapOf(
                    "label" to if (video) "video ${i + 1}" else "photo ${i + 1}",
                    "type" to if (video) "video" else "image",
                    "download" to if (video) media(i, "mp4") else image("$id$i", 1080, 1080),
                    "thumbnail" to image("$id$i", 320, 320)
                )
            })
            "tiktok" -> mapOf(
                "caption" to "TikTok post $id",
                "thumbnail" to thumb,
                "media" to listOf(mapOf("type" to "video", "url" to media(0, "mp4")), mapOf("type" to "mp3", "url" to media(1, "mp3")))
            )
            "facebook" -> mapOf("status" to true, "url" to link, "caption" to "Facebook post $id", "media" to (0 until count).map { i ->
                if (i % 2 == 0) {
                    mapOf("type" to "video", "thumbnail" to thumb, "duration_ms" to 1000L * (i + 5), "progressive" to listOf(
                        mapOf("url" to media(i, "sd.mp4"), "quality" to "SD", "bitrate" to 400_000L),
                        mapOf("url" to media(i, "hd.mp4"), "quality" to "HD", "bitrate" to 1_600_000L)
                    ))
                } else {
                    mapOf("type" to "photo", "viewer_image_uri" to image("$id$i", 960, 720))
                }
            })
            "x" -> mapOf("thumbnail" to thumb, "media" to (0 until count).map { i ->
                mapOf("type" to "video", "url" to media(i, "mp4"), "variants" to listOf(
                    mapOf("url" to media(i, "360.mp4"), "quality" to "360p", "mimeType" to "video/mp4"),
                    mapOf("url" to media(i, "720.mp4"), "quality" to "720p", "mimeType" to "video/mp4")
                ))
            })
            "pinterest" -> mapOf("media_type" to "image", "title" to "Pin $id", "original" to image(id, 600, 900))
            else -> mapOf("media" to (0 until count).map { i ->
                val video = i % 2 == 1
                mapOf(
                    "type" to if (video) "video" else "image",
                    "url" to if (video) media(i, "mp4") else image("$id$i", 720, 720),
                    "thumbnail" to image("$id$i", 320, 320)
                )
            })
        }
    }

    private fun piclumenModels() = (1..6).map { n ->
        mapOf("model" to "Piclumen Model $n", "model_id" to "piclumen-$n", "icon_url" to image("piclumen-$n", 256, 256))
    }

    private val pixAICatalogue = (1..45).map { n -> Triple("pixai-$n", "PixAI Model $n", (n * 37) % 101) }

    /** Pages of the catalogue in the asked order; the cursor is the offset of the next page. */
    private fun pixAIModels(query: Map<String, String>): Map<String, Any?> {
        val sort = query["sort"] ?: "trending"
        val pageSize = (query["page_size"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
        val offset = query["cursor"]?.toIntOrNull() ?: 0
        val ordered = when (sort) {
            "most_liked" -> pixAICatalogue.sortedByDescending { it.third }
            "newest" -> pixAICatalogue.reversed()
            else -> pixAICatalogue
        }
        val page = ordered.drop(offset).take(pageSize)
        val next = offset + page.size
        val hasNext = next < ordered.size
        return mapOf(
            "sort" to sort,
            "pageSize" to pageSize,
            "lastCursor" to if (hasNext) next.toString() else null,
            "hasNextPage" to hasNext,
            "items" to page.map { (id, name, _) -> mapOf("modelId" to id, "name" to name, "thumbnailUrl" to image(id, 256, 320)) }
        )
    }

    private fun kusaStyles(page: Int): Map<String, Any?> {
        val total = 45
        val limit = 20
        val pages = (total + limit - 1) / limit
        val ids = ((page - 1) * limit + 1..minOf(page * limit, total))
        return mapOf("total" to total, "page" to page, "limit" to limit, "pages" to pages, "styles" to ids.map { id ->
            mapOf("id" to id, "name" to "Style $id", "ogName" to "style_$id", "imageUrl" to image("style-$id", 256, 256))
        })
    }

    private fun generation(query: Map<String, String>, amount: Int): Map<String, Any?> {
        val (width, height) = sizeOf(query)
        return mapOf(
            "prompt" to (query["prompt"] ?: ""),
            "images" to (0 until amount).map { generatedImage(query + mapOf("n" to it.toString()), width to height) }
        )
    }

    private fun generatedImage(query: Map<String, String>, size: Pair<Int, Int>) = image(key(query), size.first, size.second)

    private fun key(query: Map<String, String>) = query.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }

    /** width and height when asked, else from the ratio with the long side at 512. */
    private fun sizeOf(query: Map<String, String>): Pair<Int, Int> {
        val width = query["width"]?.toIntOrNull()
        val height = query["height"]?.toIntOrNull()
        if (width != null && height != null) return width to height
        val parts = (query["ratio"] ?: "1:1").split(':').mapNotNull { it.toFloatOrNull() }
        if (parts.size != 2 || parts.any { it <= 0f }) return 512 to 512
        val (w, h) = parts
        return if (w >= h) 512 to (512 * h / w).toInt() else (512 * w / h).toInt() to 512
    }

    /** An image URL whose colour is derived from the seed text. */
    private fun image(seed: String, width: Int, height: Int): String {
        val colour = String.format("%06x", seed.hashCode() and 0xFFFFFF)
        return "${baseUrl}image/$colour/${width}x$height.png"
    }

    private fun sendImage(exchange: HttpExchange, path: String) {
        val parts = path.removePrefix("/image/").removeSuffix(".png").split('/')
        val rgb = parts[0].toInt(16)
        val (width, height) = parts[1].split('x').map { it.toInt().coerceIn(1, 2048) }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(rgb)
        graphics.fillRect(0, 0, width, height)
        graphics.dispose()
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        send(exchange, 200, bytes, "image/png")
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val name = it.substringBefore('=')
        val value = it.substringAfter('=', "")
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String = "application/json") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun json(value: Any?): ByteArray = toJson(value).toByteArray()

    private fun toJson(value: Any?): String = when (value) {
        null -> "null"
        is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        is Number, is Boolean -> value.toString()
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { toJson(it.key.toString()) + ":" + toJson(it.value) }
        is Iterable<*> -> value.joinToString(",", "[", "]") { toJson(it) }
        else -> toJson(value.toString())
    }

    companion object {
        /** Runs the stand-in alone: `StandInService [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val service = StandInService(args.firstOrNull()?.toInt() ?: 8089).start()
            println("Stand-in service on ${service.baseUrl}")
        }
    }
}
