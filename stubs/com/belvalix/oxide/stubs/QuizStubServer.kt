// A stand-in for the quiz API (/api/v1/) and the quiz web app (/public/, /member/), used by the
// tests and the start command. Data comes from /seed.json on the class path; attempts and
// participants are kept in memory and follow from the requests received.
package com.belvalix.oxide.stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.ceil

/** One request as the server received it; header names are lower-cased. */
data class RecordedRequest(val method: String, val path: String, val headers: Map<String, String>)

class QuizStubServer {
    private class Question(val id: String, val text: String, val choices: List<String>, val answer: String)
    private class Quiz(
        val id: String, val title: String, val description: String?, val level: String,
        @SerializedName("private") val isPrivate: Boolean, val owner: String?,
        val antiCheatClient: Boolean?, val questions: List<Question>,
    )
    private class Member(
        val id: String, val alias: String, val email: String?, val externalId: String?,
        val apiKey: String, val createdAt: String,
    )
    private class Seed(val members: List<Member>, val quizzes: List<Quiz>)
    private class Participant(val id: String, var alias: String)
    private class Attempt(
        val id: String, val token: String, val quiz: Quiz, val participantId: String,
        val alias: String, val type: String, val startedAt: Instant,
    ) {
        val answers = LinkedHashMap<String, String>()
        var submittedAt: Instant? = null
        var score: Double? = null
    }
    private class ApiException(val status: Int, val code: String, message: String) : Exception(message)
    private class Call(val exchange: HttpExchange, val params: List<String>, val query: Map<String, String>, val body: String) {
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    }
    private class Response(val status: Int, val contentType: String, val body: String)
    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Response)

    private val gson = GsonBuilder().serializeNulls().create()
    private val seed: Seed = QuizStubServer::class.java.getResourceAsStream("/seed.json")!!.reader().use {
        GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
            .fromJson(it, Seed::class.java)
    }
    private val quizzes = seed.quizzes.associateBy { it.id }

    // All attempt/participant state is guarded by `lock`.
    private val lock = Any()
    private val participants = HashMap<String, Participant>()
    private val attempts = HashMap<String, Attempt>()
    private var counter = 0

    private val recorded = CopyOnWriteArrayList<RecordedRequest>()
    /** Every request received, in order; safe to read from any thread. */
    val requests: List<RecordedRequest> get() = recorded

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    val port: Int get() = checkNotNull(server) { "server not started" }.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api/v1/"
    val webAppUrl: String get() = "http://127.0.0.1:$port"

    fun start(): QuizStubServer {
        val pool = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(pool)
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private val routes = listOf(
        Route("GET", Regex("/api/v1/quizzes/public")) { ok("QZ-000", "Public quizzes", page(seed.quizzes.filter { !it.isPrivate }, it.query, false)) },
        Route("GET", Regex("/api/v1/quizzes/([^/]+)/public")) { ok("QZ-001", "Quiz detail", detail(publicQuiz(it.params[0]))) },
        Route("POST", Regex("/api/v1/attempts")) { createPublicAttempt(json(it.body)) },
        Route("GET", Regex("/api/v1/attempts/([^/]+)")) { attemptStatus(attempt(it.params[0])) },
        Route("POST", Regex("/api/v1/attempts/([^/]+)/answers")) { recordAnswer(attempt(it.params[0]), json(it.body)) },
        Route("POST", Regex("/api/v1/attempts/([^/]+)/submit")) { submit(attempt(it.params[0])) },
        Route("GET", Regex("/api/v1/members/([^/]+)/client")) { call ->
            val member = auth(call)
            if (member.id != call.params[0]) throw ApiException(401, "AUTH-401", "API key does not belong to this member")
            ok("MB-000", "Member detail", linkedMapOf("id" to member.id, "alias" to member.alias, "email" to member.email,
                "external_id" to member.externalId, "created_at" to member.createdAt))
        },
        Route("GET", Regex("/api/v1/members/quizzes")) { call ->
            val member = auth(call)
            ok("QZ-000", "Member quizzes", page(seed.quizzes.filter { it.isPrivate && it.owner == member.id }, call.query, true))
        },
        Route("GET", Regex("/api/v1/quizzes/([^/]+)/client")) { ok("QZ-001", "Quiz detail", detail(memberQuiz(auth(it), it.params[0]))) },
        Route("POST", Regex("/api/v1/members/attempts")) { createMemberAttempt(auth(it), json(it.body)) },
        Route("GET", Regex("/public/([^/]+)")) { webPage(it, isPrivate = false) },
        Route("GET", Regex("/member/([^/]+)")) { webPage(it, isPrivate = true) },
    )

    private fun handle(exchange: HttpExchange) {
        exchange.use { _ ->
            val method = exchange.requestMethod.uppercase()
            val path = exchange.requestURI.rawPath
            val rawQuery = exchange.requestURI.rawQuery
            recorded += RecordedRequest(method, path + (rawQuery?.let { q -> "?$q" } ?: ""),
                exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") })
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val response = try {
                val matching = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
                val (route, match) = matching.firstOrNull { it.first.method == method }
                    ?: if (matching.isEmpty()) throw ApiException(404, "REQ-404", "No such resource: $path")
                    else throw ApiException(405, "REQ-405", "Method $method not allowed on $path")
                val params = match.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }
                synchronized(lock) { route.handler(Call(exchange, params, parseQuery(rawQuery), body)) }
            } catch (e: ApiException) {
                error(e.status, e.code, e.message ?: "")
            } catch (e: Exception) {
                error(500, "SRV-500", e.toString())
            }
            val bytes = response.body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", response.contentType)
            exchange.sendResponseHeaders(response.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    // ---- helpers ----

    private fun ok(code: String, msg: String, data: Any?) =
        Response(200, "application/json; charset=utf-8", gson.toJson(linkedMapOf("code" to code, "msg" to msg, "data" to data)))

    private fun error(status: Int, code: String, message: String) =
        Response(status, "application/json; charset=utf-8", gson.toJson(linkedMapOf("code" to code, "message" to message)))

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2)
            URLDecoder.decode(parts[0], Charsets.UTF_8) to URLDecoder.decode(parts.getOrElse(1) { "" }, Charsets.UTF_8)
        }

    private fun json(body: String): JsonObject = try {
        JsonParser.parseString(body).asJsonObject
    } catch (e: Exception) {
        throw ApiException(400, "REQ-400", "Request body must be a JSON object")
    }

    private fun JsonObject.string(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.quizId(): String {
        val value = get("quiz_id")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?: throw ApiException(400, "REQ-400", "quiz_id (integer) is required")
        return value.asBigDecimal.toBigIntegerExact().toString()
    }

    private fun intParam(query: Map<String, String>, name: String, default: Int?): Int {
        val raw = query[name] ?: default?.toString() ?: throw ApiException(400, "REQ-400", "$name is required")
        return raw.toIntOrNull()?.takeIf { it >= 1 } ?: throw ApiException(400, "REQ-400", "$name must be a positive integer")
    }

    private fun page(list: List<Quiz>, query: Map<String, String>, withDefaults: Boolean): Map<String, Any> {
        val page = intParam(query, "page", if (withDefaults) 1 else null)
        val perPage = intParam(query, "per_page", if (withDefaults) 10 else null)
        val rows = list.drop(((page - 1).toLong() * perPage).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).take(perPage)
        return linkedMapOf(
            "results" to rows.map { summary(it) },
            "pagination" to linkedMapOf("totalItems" to list.size, "totalPages" to ceil(list.size / perPage.toDouble()).toInt(),
                "currentPage" to page, "perPage" to perPage),
        )
    }

    private fun summary(quiz: Quiz) = linkedMapOf<String, Any?>("id" to quiz.id, "title" to quiz.title,
        "description" to quiz.description, "level" to quiz.level, "total_questions" to quiz.questions.size)

    private fun detail(quiz: Quiz) = summary(quiz).apply { quiz.antiCheatClient?.let { put("anti_cheat_client", it) } }

    private fun publicQuiz(id: String): Quiz =
        quizzes[id]?.takeIf { !it.isPrivate } ?: throw ApiException(404, "QZ-404", "Quiz $id not found")

    private fun memberQuiz(member: Member, id: String): Quiz =
        quizzes[id]?.takeIf { it.isPrivate && it.owner == member.id } ?: throw ApiException(404, "QZ-404", "Quiz $id not found")

    private fun auth(call: Call): Member {
        val key = call.header("x-api-key") ?: throw ApiException(401, "AUTH-401", "Missing x-api-key header")
        return seed.members.firstOrNull { it.apiKey == key } ?: throw ApiException(401, "AUTH-401", "Invalid API key")
    }

    private fun attempt(token: String): Attempt =
        attempts[token] ?: throw ApiException(404, "AT-404", "Attempt not found")

    // ---- attempts ----

    private fun newAttempt(quiz: Quiz, participantId: String, alias: String, type: String): Response {
        val attempt = Attempt("a-${++counter}", UUID.randomUUID().toString(), quiz, participantId, alias, type, Instant.now())
        attempts[attempt.token] = attempt
        return ok("AT-000", "Attempt created", linkedMapOf("session_token" to attempt.token,
            "started_at" to attempt.startedAt.toString(), "participant_id" to participantId, "alias" to alias))
    }

    private fun createPublicAttempt(body: JsonObject): Response {
        val quiz = publicQuiz(body.quizId())
        val alias = body.string("alias")?.trim()?.takeIf { it.isNotEmpty() }
        val participant = body.string("participant_id")?.let { participants[it] }
            ?.also { p -> alias?.let { p.alias = it } }
            ?: Participant("p-${++counter}", alias ?: throw ApiException(400, "REQ-400", "alias is required for a new participant"))
                .also { participants[it.id] = it }
        return newAttempt(quiz, participant.id, participant.alias, "public")
    }

    private fun createMemberAttempt(member: Member, body: JsonObject): Response {
        val participantId = body.string("participant_id") ?: throw ApiException(400, "REQ-400", "participant_id is required")
        if (participantId != member.id) throw ApiException(403, "AUTH-403", "participant_id does not match the API key")
        return newAttempt(memberQuiz(member, body.quizId()), member.id, member.alias, "member")
    }

    private fun attemptStatus(a: Attempt): Response {
        val submitted = a.submittedAt
        return ok(if (submitted == null) "AT-003" else "AT-099", if (submitted == null) "Attempt in progress" else "Attempt finished",
            linkedMapOf("attempt_id" to a.id, "quiz_id" to a.quiz.id.toInt(), "session_token" to a.token,
                "participant" to linkedMapOf("id" to a.participantId, "alias" to a.alias, "type" to a.type),
                "total_questions" to a.quiz.questions.size, "answered_count" to a.answers.size,
                "started_at" to a.startedAt.toString(), "submitted_at" to submitted?.toString(), "score" to a.score,
                "time_taken_ms" to submitted?.let { it.toEpochMilli() - a.startedAt.toEpochMilli() }))
    }

    private fun recordAnswer(a: Attempt, body: JsonObject): Response {
        if (a.submittedAt != null) throw ApiException(409, "AT-409", "Attempt already submitted")
        val questionId = body.string("question_id") ?: throw ApiException(400, "REQ-400", "question_id is required")
        val answer = body.string("answer") ?: throw ApiException(400, "REQ-400", "answer is required")
        if (a.quiz.questions.none { it.id == questionId }) throw ApiException(400, "REQ-400", "Unknown question $questionId")
        a.answers[questionId] = answer
        return ok("AT-001", "Answer recorded", linkedMapOf("question_id" to questionId, "answered_count" to a.answers.size))
    }

    private fun submit(a: Attempt): Response {
        if (a.submittedAt != null) throw ApiException(409, "AT-409", "Attempt already submitted")
        val now = Instant.now()
        val right = a.quiz.questions.count { a.answers[it.id] == it.answer }
        val score = if (a.quiz.questions.isEmpty()) 0.0 else right.toDouble() / a.quiz.questions.size
        a.submittedAt = now
        a.score = score
        val rank = 1 + attempts.values.count { it !== a && it.quiz === a.quiz && (it.score ?: -1.0) > score }
        return ok("AT-002", "Attempt submitted: $right of ${a.quiz.questions.size} right, rank $rank",
            linkedMapOf("attempt_id" to a.id, "quiz_id" to a.quiz.id.toInt(), "participant_id" to a.participantId,
                "alias" to a.alias, "total_questions" to a.quiz.questions.size, "answered_count" to a.answers.size,
                "score" to score, "submitted_at" to now.toString(),
                "time_taken_ms" to now.toEpochMilli() - a.startedAt.toEpochMilli(), "rank" to rank))
    }

    // ---- web app ----

    private fun webPage(call: Call, isPrivate: Boolean): Response {
        val a = attempts[call.query["session"] ?: ""]
        if (a == null || a.quiz.id != call.params[0] || a.quiz.isPrivate != isPrivate)
            throw ApiException(404, "AT-404", "Attempt not found for this quiz")
        val questions = a.quiz.questions.joinToString("\n") { q ->
            val choices = q.choices.joinToString("\n") { c ->
                """    <label><input type="radio" name="${esc(q.id)}" value="${esc(c)}"> ${esc(c)}</label><br>"""
            }
            "  <fieldset>\n    <legend>${esc(q.text)}</legend>\n$choices\n  </fieldset>"
        }
        val html = """
            |<!DOCTYPE html>
            |<html><head><meta charset="utf-8"><title>${esc(a.quiz.title)}</title></head>
            |<body>
            |<h1>${esc(a.quiz.title)}</h1>
            |<form id="quiz" data-session="${esc(a.token)}" onsubmit="return false">
            |$questions
            |  <button type="button" id="submit">Submit</button>
            |</form>
            |<p id="result"></p>
            |<script>
            |document.getElementById('submit').addEventListener('click', async () => {
            |  const form = document.getElementById('quiz');
            |  const out = document.getElementById('result');
            |  const base = '/api/v1/attempts/' + encodeURIComponent(form.dataset.session);
            |  const post = (url, body) => fetch(url, {method: 'POST', headers: {'Content-Type': 'application/json'}, body});
            |  try {
            |    for (const input of form.querySelectorAll('input[type=radio]:checked')) {
            |      const r = await post(base + '/answers', JSON.stringify({question_id: input.name, answer: input.value}));
            |      if (!r.ok) { out.textContent = (await r.json()).message; return; }
            |    }
            |    const j = await (await post(base + '/submit', '{}')).json();
            |    out.textContent = j.msg || j.message;
            |  } catch (e) { out.textContent = 'Error: ' + e; }
            |});
            |</script>
            |</body></html>
            |""".trimMargin()
        return Response(200, "text/html; charset=utf-8", html)
    }

    private fun esc(s: String) = buildString {
        for (c in s) append(when (c) { '&' -> "&amp;"; '<' -> "&lt;"; '>' -> "&gt;"; '"' -> "&quot;"; '\'' -> "&#39;"; else -> c })
    }
}
