/*
 * Builds, serializes and checks content-addressed sync records for documents, then decides how a
 * local copy should reconcile with the remote revisions. create derives each revision id through
 * revisionId from the document id, sorted parents and content hash. encode writes a record as
 * JSON, and decode reads it back through create, so any record whose stored identity differs from
 * the recomputed one is rejected. plan reduces the revisions to their heads and uses descendsFrom
 * to test whether a single remote head builds on the local base.
 */
package io.quavomex.app.util

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object SyncProtocol {
    const val VERSION = 1
    const val MAX_RECORD_BYTES = 16 * 1024

    private val hash = Regex("[0-9a-f]{64}")
    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    enum class Action { NONE, UPLOAD_LOCAL, APPLY_REMOTE, CONFLICT, KEEP_LOCAL_DELETION }

    data class Revision(
        val documentId: String,
        val revision: String,
        val parents: List<String>,
        val content: String,
        val payload: String,
        val payloadBytes: Long,
        val payloadSha256: String,
    ) {
        val recordName get() = "quavomex_sync_${documentId}_$revision.json"
        /**
         * Parents are sorted so equal revisions give equal JSON, and the size check runs only
         * after the whole string is built.
         */
        fun encode(): ByteArray = JSONObject()
            .put("app", "quavomex-sync").put("version", VERSION)
            .put("documentId", documentId).put("revision", revision)
            .put("parents", JSONArray(parents.sorted())).put("content", content)
            .put("payload", payload).put("payloadBytes", payloadBytes)
            .put("payloadSha256", payloadSha256).toString()
            .toByteArray().also { require(it.size <= MAX_RECORD_BYTES) }
    }

    data class Plan(val action: Action, val incoming: List<Revision> = emptyList())

    /**
     * Each byte becomes two lowercase hex digits, so the 64-character result matches isHash.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun isHash(value: String) = hash.matches(value)
    fun newId(): String = UUID.randomUUID().toString()

    // The revision id is the SHA-256 of the document id, the sorted parents and the content hash.
    fun revisionId(documentId: String, parents: List<String>, content: String): String {
        require(uuid.matches(documentId) && isHash(content)) { "Invalid document identity" }
        // Accepts up to 16 distinct parents, each a 64-digit lowercase hex hash.
        require(parents.size <= 16 && parents.distinct().size == parents.size && parents.all(::isHash)) { "Invalid parents" }
        // Sorting makes the id independent of the caller's parent order, so [b, a] and [a, b] give
        // the same id.
        return sha256("$documentId\n${parents.sorted().joinToString("\n")}\n$content".toByteArray())
    }

    fun create(documentId: String, parents: List<String>, content: String, bytes: Long, sha: String): Revision {
        // The payload size must lie between 1 byte and 200 MiB.
        require(bytes in 1..200L * 1024 * 1024 && isHash(sha)) { "Invalid payload" }
        val id = revisionId(documentId, parents, content)
        return Revision(
            documentId, id, parents.sorted(), content,
            "quavomex_sync_${documentId}_$id.zip", bytes, sha,
        )
    }

    fun decode(input: InputStream): Revision {
        val bytes = ByteArrayOutputStream()
        val buffer = ByteArray(2048)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The check runs before each write, so the buffer never grows past the limit, and a
            // record of exactly 16384 bytes still passes.
            require(bytes.size() + read <= MAX_RECORD_BYTES) { "Sync record is too large" }
            bytes.write(buffer, 0, read)
        }
        val value = JSONObject(bytes.toByteArray().decodeToString())
        require(value.getString("app") == "quavomex-sync" && value.getInt("version") == VERSION) { "Unsupported sync record" }
        val parentsJson = value.getJSONArray("parents")
        require(parentsJson.length() <= 16) { "Too many parents" }
        val parents = List(parentsJson.length()) { parentsJson.getString(it) }
        // Rebuilding through create reruns every identity and payload check and sorts the parents.
        val revision = create(
            value.getString("documentId"), parents, value.getString("content"),
            value.getLong("payloadBytes"), value.getString("payloadSha256"),
        )
        // The stored revision and payload name must equal the recomputed ones.
        require(revision.revision == value.getString("revision") &&
            revision.payload == value.getString("payload")) { "Sync record identity mismatch" }
        return revision
    }

    // Heads are the revisions that no other revision names as a parent.
    fun heads(revisions: Collection<Revision>): List<Revision> {
        require(revisions.map { it.documentId }.distinct().size <= 1) { "Mixed documents" }
        val byId = revisions.associateBy { it.revision }
        require(byId.size == revisions.size) { "Duplicate revisions" }
        val referenced = revisions.flatMap { it.parents }.toSet()
        val result = revisions.filterNot { it.revision in referenced }.sortedBy { it.revision }
        // Empty input gives an empty list, but if every revision is someone's parent, as in a
        // two-node cycle, no head exists and this fails.
        require(revisions.isEmpty() || result.isNotEmpty()) { "Invalid cyclic revision graph" }
        return result
    }

    /**
     * Does a breadth-first walk over parent links and returns true once base is reached, including
     * when revision equals base. Ids missing from all are still compared with base but not
     * expanded.
     */
    fun descendsFrom(revision: String, base: String, all: Collection<Revision>): Boolean {
        val byId = all.associateBy { it.revision }
        val seen = linkedSetOf<String>()
        val pending = ArrayDeque<String>().also { it.add(revision) }
        while (pending.isNotEmpty()) {
            val id = pending.removeFirst()
            if (id == base) return true
            if (seen.add(id)) byId[id]?.parents?.forEach { pending.add(it) }
            require(seen.size <= 10_000) { "Revision graph exceeds limit" }
        }
        return false
    }

    fun plan(base: String?, baseContent: String?, localContent: String?, revisions: Collection<Revision>): Plan {
        val incoming = heads(revisions)
        // Checks run in order: a local deletion of a synced document wins over any remote heads.
        if (localContent == null && base != null) return Plan(Action.KEEP_LOCAL_DELETION)
        if (incoming.isEmpty()) return Plan(if (localContent == null) Action.NONE else Action.UPLOAD_LOCAL)
        // The document was never synced and has no local content, so a single remote head is taken
        // and several heads conflict.
        if (localContent == null) return if (incoming.size == 1) Plan(Action.APPLY_REMOTE, incoming)
            else Plan(Action.CONFLICT, incoming)
        // Local content with no base cannot be related to remote heads.
        if (base == null) return Plan(Action.CONFLICT, incoming)

        val localChanged = localContent != baseContent
        if (incoming.size == 1 && incoming[0].revision == base) {
            return Plan(if (localChanged) Action.UPLOAD_LOCAL else Action.NONE)
        }
        // At this point incoming is not empty, so this branch applies only to a single head that
        // descends from base.
        if (!localChanged && incoming.size <= 1) {
            return if (incoming.size == 1 && descendsFrom(incoming[0].revision, base, revisions)) {
                Plan(Action.APPLY_REMOTE, incoming)
            } else Plan(Action.CONFLICT, incoming)
        }
        // Reached when local changed and the remote moved on, or when several heads exist.
        return Plan(Action.CONFLICT, incoming)
    }
}
