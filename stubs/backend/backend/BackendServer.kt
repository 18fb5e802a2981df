/*
 * Replacement server for what the app reaches over the network and can't be had here: its PHP
 * backend (https://api.example/), the DGT incident proxy (api/proxy_dgt.php) and Google's
 * Directions API. Each endpoint the app calls does its work on an in-memory store seeded from
 * seed.json. Users start unpaid: only a test's own call (markPaid) marks one paid.
 * Tests and the start command run it in their JVM (startForApp); it can also run alone (main).
 */
package backend

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

object BackendServer {
    class User(
        val id: Int, val email: String, val password: String, val username: String, val role: String,
        val bloqueado: Int, var cuota_pagada: Int, val disable_ads: Int
    )

    class StoredMarker(
        val id: Int, val nombre: String, val descripcion: String?, val telefono: String?,
        val lat: String, val lng: String, val tipo: String, var reportCount: Int = 0,
        @Transient val userId: Int? = null, @Transient val expiresAt: Long? = null
    )

    class Announcement(val id: String, val title: String, val body: String, val cta_text: String?, val cta_url: String?)
    class Report(val id: Int, val tipo: String, val motivo: String)
    class Request(val path: String, val params: Map<String, String>)

    private class Seed(
        val users: List<User>, val markers: List<StoredMarker>,
        val routes: Map<String, List<Map<String, Double>>>, val incidents: List<Map<String, String>>
    )

    /** The app's labels of the zone types it sends to registerMarker.php, and their keys. */
    private val typeKeys = mapOf(
        "Carga/Descarga" to "carga_descarga", "Parking" to "parking_zones", "Empresas" to "empresas_mapa",
        "Area de Servicio" to "pdi_zones", "Restricciones" to "restricciones"
    )
    private val gson = Gson()
    private var server: HttpServer? = null

    val users = mutableListOf<User>()
    val markers = mutableListOf<StoredMarker>()
    val reports = mutableListOf<Report>()
    val announcements = mutableListOf<Pair<String, Announcement>>()
    val uploads = mutableListOf<Pair<String, ByteArray>>()
    val comments = linkedMapOf<String, MutableList<String>>()
    val routes = linkedMapOf<String, List<Map<String, Double>>>()
    val incidents = mutableListOf<Map<String, String>>()
    private val log = mutableListOf<Request>()
    /** Every request the server answered, in order (a copy: requests keep arriving). */
    val requests: List<Request> get() = synchronized(this) { log.toList() }

    /** When set, every request gets this HTTP status and a body that is not JSON. */
    @Volatile var httpError: Int? = null
    /** When true, every connection is closed without an answer, as by a server that is down. */
    @Volatile var unreachable = false

    val port: Int get() = server!!.address.port

    @Synchronized
    fun start(port: Int = 0): Int {
        server?.let { return it.address.port }
        reset()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
            createContext("/") { ex -> handle(ex) }
            start()
        }
        return this.port
    }

    /** Starts the server once and points the app's settings at it (and MQTT at this machine). */
    fun startForApp(): Int {
        val port = start()
        System.setProperty("api.base", "http://127.0.0.1:$port/")
        System.setProperty("directions.url", "http://127.0.0.1:$port/maps/api/directions/json")
        if (System.getProperty("mqtt.broker") == null) System.setProperty("mqtt.broker", "tcp://127.0.0.1:1883")
        return port
    }

    @Synchronized
    fun reset() {
        val seed = gson.fromJson(File(System.getProperty("backend.seed", "stubs/backend/seed.json")).readText(), Seed::class.java)
        users.clear(); users.addAll(seed.users.onEach { it.cuota_pagada = 0 })
        markers.clear(); seed.markers.forEachIndexed { i, m -> markers.add(m.copyWithId(i + 1)) }
        routes.clear(); routes.putAll(seed.routes)
        incidents.clear(); incidents.addAll(seed.incidents)
        reports.clear(); announcements.clear(); uploads.clear(); comments.clear(); log.clear()
        httpError = null; unreachable = false
    }

    @Synchronized
    fun markPaid(email: String) {
        users.first { it.email == email }.cuota_pagada = 1
    }

    @Synchronized
    fun addAnnouncement(platform: String, announcement: Announcement) {
        announcements.add(platform to announcement)
    }

    private fun StoredMarker.copyWithId(newId: Int) =
        StoredMarker(newId, nombre, descripcion, telefono, lat, lng, tipo)

    private fun handle(ex: HttpExchange) {
        if (unreachable) { ex.close(); return }
        try {
            val path = ex.requestURI.path.removePrefix("/")
            val params = query(ex.requestURI.rawQuery).toMutableMap()
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            val body = ex.requestBody.readBytes()
            val parts = if (type.startsWith("multipart/form-data")) multipart(body, type.substringAfter("boundary=")) else emptyMap()
            if (type.startsWith("application/x-www-form-urlencoded")) params.putAll(query(String(body)))
            parts.forEach { (k, v) -> if (v.second == null) params[k] = String(v.first) }
            synchronized(this) { log.add(Request(path, params)) }
            httpError?.let { return send(ex, it, "Error interno", "text/plain") }
            val host = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port") + "/"
            synchronized(this) { route(ex, path, params, parts, host) }
        } catch (e: Exception) {
            send(ex, 500, "Error interno: $e", "text/plain")
        }
    }

    private fun route(ex: HttpExchange, path: String, p: Map<String, String>, parts: Map<String, Pair<ByteArray, String?>>, host: String) {
        val now = System.currentTimeMillis()
        markers.removeAll { it.expiresAt != null && it.expiresAt < now }
        when (path) {
            "login.php" -> {
                val user = users.firstOrNull { it.email == p["email"] && it.password == p["password"] }
                when {
                    user == null -> json(ex, mapOf("success" to false, "message" to "", "user" to null), 401)
                    user.bloqueado == 1 -> json(ex, mapOf("success" to false, "message" to "Usuario bloqueado"))
                    user.cuota_pagada == 0 -> json(ex, mapOf("success" to false, "message" to "El usuario no ha pagado la cuota."))
                    else -> {
                        ex.responseHeaders.add("Set-Cookie", "PHPSESSID=${UUID.randomUUID()}; Path=/")
                        json(ex, mapOf("success" to true, "message" to "Bienvenido", "user" to user.toJson()))
                    }
                }
            }
            "get_markers.php" -> {
                val byType = { t: String -> markers.filter { it.tipo == t } }
                json(ex, mapOf("success" to true, "data" to mapOf(
                    "parking_zones" to byType("parking_zones"), "carga_descarga" to byType("carga_descarga"),
                    "empresas_mapa" to byType("empresas_mapa"), "pdi_zones" to byType("pdi_zones"),
                    "restricciones" to byType("restricciones"), "avisos" to byType("aviso"),
                    "aparcamientos_temporales" to byType("aparcamientos_temporales")
                )))
            }
            "registerMarker.php" -> {
                val tipo = p["tipo"]?.let { typeKeys[it] ?: it.takeIf { k -> k in typeKeys.values } }
                if (tipo == null || !validPoint(p["lat"], p["lng"])) {
                    json(ex, mapOf("success" to false, "message" to "Datos no válidos"), 400)
                } else {
                    addMarker(p["nombre"].orEmpty().ifBlank { p["tipo"]!! }, p["descripcion"], p["lat"]!!, p["lng"]!!, tipo, null, null)
                    json(ex, mapOf("success" to true, "message" to "Ubicación registrada"))
                }
            }
            "registerAviso.php", "registerAparcamiento.php" -> {
                val seconds = p["duration"]?.toLongOrNull()
                if (seconds == null || seconds <= 0 || !validPoint(p["lat"], p["lng"])) {
                    json(ex, mapOf("success" to false, "message" to "Datos no válidos"), 400)
                } else if (path == "registerAviso.php") {
                    addMarker("Aviso", p["descripcion"], p["lat"]!!, p["lng"]!!, "aviso", null, now + seconds * 1000)
                    json(ex, mapOf("success" to true, "message" to "Aviso registrado"))
                } else {
                    val userId = p["user_id"]?.toIntOrNull()
                    val name = users.firstOrNull { it.id == userId }?.username ?: "Autobús"
                    addMarker(name, "Aparcado ${seconds / 60} min", p["lat"]!!, p["lng"]!!, "aparcamientos_temporales", userId, now + seconds * 1000)
                    json(ex, mapOf("success" to true, "message" to "Aparcamiento registrado"))
                }
            }
            "reportar_ubicacion.php" -> {
                val marker = markers.firstOrNull { it.id == p["id_ubicacion"]?.toIntOrNull() && it.tipo == p["tipo"] }
                if (marker == null) {
                    json(ex, mapOf("success" to false, "message" to "Ubicación no encontrada"), 404)
                } else {
                    reports.add(Report(marker.id, marker.tipo, p["motivo"].orEmpty()))
                    marker.reportCount++
                    json(ex, mapOf("success" to true, "message" to "Reporte registrado", "reportCount" to marker.reportCount))
                }
            }
            "announcements.php" -> {
                val latest = announcements.lastOrNull { it.first == p["platform"] }?.second
                json(ex, if (latest == null) mapOf("success" to true) else mapOf("success" to true, "announcement" to latest))
            }
            "uploads/upload.php" -> {
                val image = parts["image"]
                if (image == null || image.first.isEmpty()) {
                    json(ex, mapOf("url" to null, "error" to "Falta la imagen"), 400)
                } else {
                    val url = host + "uploads/files/${uploads.size + 1}.jpg"
                    uploads.add(url to image.first)
                    json(ex, mapOf("url" to url, "error" to null))
                }
            }
            "uploads/list_uploads.php" -> json(ex, mapOf("urls" to uploads.map { it.first }.reversed()))
            "uploads/save_comment.php" -> {
                val text = p["comment"].orEmpty().trim()
                if (text.isEmpty() || uploads.none { it.first == p["image_url"] }) {
                    json(ex, mapOf("success" to false, "message" to "Comentario no válido"), 400)
                } else {
                    comments.getOrPut(p["image_url"]!!) { mutableListOf() }.add(text)
                    json(ex, mapOf("success" to true, "message" to "Comentario guardado"))
                }
            }
            "uploads/list_comments.php" -> json(ex, mapOf("comments" to comments))
            "rutas_manual.php" -> json(ex, routes)
            "api/proxy_dgt.php" -> send(ex, 200, dgtXml(), "text/xml; charset=UTF-8")
            "maps/api/directions/json" -> json(ex, directions(p["origin"], p["destination"]))
            else -> {
                val file = uploads.firstOrNull { it.first == host + path }
                if (file != null) send(ex, 200, file.second, "image/jpeg") else send(ex, 404, "No encontrado", "text/plain")
            }
        }
    }

    private fun addMarker(nombre: String, descripcion: String?, lat: String, lng: String, tipo: String, userId: Int?, expiresAt: Long?) {
        markers.add(StoredMarker((markers.maxOfOrNull { it.id } ?: 0) + 1, nombre, descripcion, null, lat, lng, tipo, 0, userId, expiresAt))
    }

    private fun User.toJson() = mapOf(
        "id" to id, "email" to email, "username" to username, "role" to role,
        "bloqueado" to bloqueado, "cuota_pagada" to cuota_pagada, "disable_ads" to disable_ads
    )

    private fun point(text: String?): LatLng? {
        val (lat, lng) = text?.split(",")?.map { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 } ?: return null
        return if (lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0) LatLng(lat, lng) else null
    }

    private fun validPoint(lat: String?, lng: String?) = point("$lat,$lng") != null

    /** One route: the straight line from origin to destination, cut into a few steps. */
    private fun directions(originText: String?, destinationText: String?): Any {
        val origin = point(originText)
        val destination = point(destinationText)
        // Only "lat,lng" text is read here, and anything else gives INVALID_REQUEST. The real
        // Directions API also resolves addresses and place IDs, answers other statuses such as
        // NOT_FOUND or ZERO_RESULTS, and refuses a request without a key; here the key, mode,
        // waypoints and every other parameter are ignored.
        if (origin == null || destination == null) return mapOf("status" to "INVALID_REQUEST", "routes" to emptyList<Any>())
        val count = 4
        // The route is a straight line, not the road route the real API gives: 9 points at
        // fractions 0, 1/8, …, 1 of the way, interpolated in plain latitude and longitude.
        val points = (0..count * 2).map { i ->
            val f = i / (count * 2.0)
            LatLng(origin.latitude + (destination.latitude - origin.latitude) * f, origin.longitude + (destination.longitude - origin.longitude) * f)
        }
        // Times come from a fixed 50 km/h (about 13.9 m/s), not from road speeds or traffic as in
        // the real API; 10 km gives 720 s, shown as "12 min".
        val metersPerSecond = 50 / 3.6
        // There are always exactly 4 steps, whatever the distance. Step s takes points 2s to 2s+2,
        // so neighbouring steps share an end point; step 3 covers points 6, 7 and 8 and ends at
        // the destination.
        val steps = (0 until count).map { s ->
            val stepPoints = points.subList(s * 2, s * 2 + 3)
            val meters = SphericalUtil.computeLength(stepPoints)
            // The instructions are fixed Spanish text chosen by step index, not turn-by-turn
            // directions, and they don't follow a language parameter as the real API's do.
            val instruction = when (s) {
                0 -> "Dirígete hacia <b>el destino</b>"
                count - 1 -> "Continúa hasta <b>llegar al destino</b>"
                else -> "Sigue recto <b>tramo ${s + 1}</b>"
            }
            mapOf(
                "html_instructions" to instruction,
                "distance" to distance(meters), "duration" to duration(meters / metersPerSecond),
                "start_location" to mapOf("lat" to stepPoints.first().latitude, "lng" to stepPoints.first().longitude),
                "end_location" to mapOf("lat" to stepPoints.last().latitude, "lng" to stepPoints.last().longitude),
                "polyline" to mapOf("points" to PolyUtil.encode(stepPoints))
            )
        }
        val meters = SphericalUtil.computeLength(points)
        val leg = mapOf("distance" to distance(meters), "duration" to duration(meters / metersPerSecond), "steps" to steps)
        // The response has only status and one route with one leg and an overview_polyline. The
        // real API also returns fields such as bounds, summary and geocoded_waypoints.
        return mapOf("status" to "OK", "routes" to listOf(mapOf("legs" to listOf(leg), "overview_polyline" to mapOf("points" to PolyUtil.encode(points)))))
    }

    /**
     * The text is always "%.1f km" in the US locale: 1234.5 m gives "1.2 km" with value 1234. The
     * real API shows short distances in metres and formats by region and language.
     */
    private fun distance(meters: Double) = mapOf("text" to String.format(java.util.Locale.US, "%.1f km", meters / 1000), "value" to meters.toInt())

    private fun duration(seconds: Double) = mapOf("text" to "${Math.round(seconds / 60)} min", "value" to seconds.toInt())

    private fun dgtXml() = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<markers>\n")
        append("  <actualizado>${System.currentTimeMillis()}</actualizado>\n")
        for (i in incidents) {
            append("  <marker")
            i.forEach { (k, v) -> append(" $k=\"${v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")}\"") }
            append("/>\n")
        }
        append("</markers>\n")
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    /** The parts of a multipart/form-data body: name -> (content, file name or null). */
    private fun multipart(body: ByteArray, boundary: String): Map<String, Pair<ByteArray, String?>> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--" + boundary.trim('"')).mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            name to (part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1) to file)
        }.toMap()
    }

    private fun json(ex: HttpExchange, value: Any?, status: Int = 200) =
        send(ex, status, gson.toJson(value), "application/json; charset=UTF-8")

    private fun send(ex: HttpExchange, status: Int, body: String, type: String) = send(ex, status, body.toByteArray(), type)

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = start(args.firstOrNull()?.toInt() ?: 8080)
        println("Backend replacement on http://127.0.0.1:$port/ (Directions: /maps/api/directions/json)")
    }
}
