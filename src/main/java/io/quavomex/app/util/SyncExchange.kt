/*
 * Moves document snapshots to and from a remote store through SyncTransport, where each revision
 * is a JSON commit record plus a separate payload entry. discover lists the store, decodes every
 * record whose name fits the pattern and pairs it with exactly one payload entry. publish uploads
 * the payload first, verifies it by reading it back, then writes and verifies the record, so an
 * interrupted publish can leave a payload without a record, which a later publish adopts. fetch
 * downloads a payload and checks its size, SHA-256 and fingerprint against the commit.
 */
package io.quavomex.app.util

import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object SyncExchange {

    /**
     * Matches the whole name: 36 lowercase hex-or-dash characters, then 64 lowercase hex digits;
     * other files in the listing are ignored as records.
     */
    private val recordPattern = Regex(
        "quavomex_sync_[0-9a-f-]{36}_[0-9a-f]{64}\\.json",
    )

    data class Remote(
        val revision: SyncProtocol.Revision,
        val payload: SyncTransport.Entry,
    )

    /**
     * Any malformed record fails the whole call rather than being skipped.
     */
    suspend fun discover(transport: SyncTransport): List<Remote> {
        val entries = transport.list()
        val records = entries.filter { recordPattern.matches(it.name) }
        // Checked before any record is read, so an oversized store costs only one listing.
        require(records.size <= 3000) {
            "Sync revision limit reached. Archive older revisions in the provider before continuing."
        }
        return records.map { record ->
            coroutineContext.ensureActive()
            // A negative size means the provider did not report one, and the check is skipped.
            require(record.bytes < 0L || record.bytes <= SyncProtocol.MAX_RECORD_BYTES) {
                "Oversized sync record"
            }
            var decoded: SyncProtocol.Revision? = null
            // decoded is set only inside the callback; if the callback never runs it stays null
            // and the next line fails.
            transport.read(record) { decoded = SyncProtocol.decode(it) }
            val revision = decoded ?: error("Empty sync record")
            // The name derived from the decoded commit must equal the stored name, so a record
            // copied under another name is rejected.
            require(record.name == revision.recordName) { "Sync record filename mismatch" }
            // Searches the full listing, not only records, since payloads do not match
            // recordPattern.
            val candidates = entries.filter { it.name == revision.payload }
            require(candidates.size == 1) { "Missing or duplicate sync payload" }
            val payload = candidates.single()
            require(payload.bytes < 0L || payload.bytes == revision.payloadBytes) {
                "Sync payload size differs from commit"
            }
            Remote(revision, payload)
        }.also { list ->
            require(list.map { it.revision.revision }.distinct().size == list.size) {
                "Duplicate sync commit records"
            }
        }
    }

    suspend fun publish(
        transport: SyncTransport,
        documentId: String,
        parents: List<String>,
        content: String,
        file: File,
        scratch: File,
    ): Remote {
        val sha = file.inputStream().use { AutomaticBackup.digest(it) }
            .joinToString("") { "%02x".format(it) }
        // A var because an adopted orphan payload replaces the size and hash taken from the local
        // file.
        var revision = SyncProtocol.create(
            documentId,
            parents,
            content,
            file.length(),
            sha,
        )
        val listing = transport.list()
        val records = listing.filter { it.name == revision.recordName }
        val payloads = listing.filter { it.name == revision.payload }
        // Duplicates abort before anything is written.
        require(records.size <= 1 && payloads.size <= 1) {
            "Duplicate shared revision files. Nothing was changed."
        }
        // The commit already exists, so nothing is uploaded; the existing payload is verified
        // against the existing commit and returned.
        if (records.isNotEmpty()) {
            var decoded: SyncProtocol.Revision? = null
            transport.read(records.single()) {
                decoded = SyncProtocol.decode(it)
            }
            val existing = decoded ?: error("Empty existing commit")
            require(
                existing.documentId == documentId &&
                    existing.revision == revision.revision &&
                    payloads.size == 1,
            ) { "Existing commit is incomplete" }
            verify(
                transport,
                payloads.single(),
                existing.payloadBytes,
                existing.payloadSha256,
            )
            return Remote(existing, payloads.single())
        }
        val orphan = payloads.singleOrNull()
        if (orphan != null) {
            // A payload without a commit is left by an interrupted publish; adopt it if it holds this document.
            val preservedOrphan = File(scratch.parentFile, scratch.name + ".orphan")
            try {
                transport.read(orphan) { input ->
                    preservedOrphan.outputStream().use { output ->
                        var copied = 0L
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            copied += count
                            // Caps the copy at 209,715,200 bytes (200 × 1024 × 1024) so an
                            // unexpectedly large leftover cannot fill local storage.
                            require(copied <= 209_715_200L) {
                                "Oversized interrupted payload"
                            }
                            output.write(buffer, 0, count)
                        }
                    }
                }
                require(SyncSnapshot.fingerprint(preservedOrphan) == content) {
                    "Interrupted payload differs from this document. Nothing was replaced."
                }
                val orphanSha = preservedOrphan.inputStream()
                    .use { AutomaticBackup.digest(it) }
                    .joinToString("") { "%02x".format(it) }
                // The commit is rebuilt from the orphan's own length and hash, so it describes the
                // bytes already on the store rather than the local file, which may differ
                // byte-for-byte while holding the same content.
                revision = SyncProtocol.create(
                    documentId,
                    parents,
                    content,
                    preservedOrphan.length(),
                    orphanSha,
                )
            } finally {
                // Runs on success and failure, so the local copy never outlives this block.
                preservedOrphan.delete()
            }
        }
        var createdRecord: SyncTransport.Entry? = null
        var createdPayload: SyncTransport.Entry? = null
        try {
            // Reusing the orphan leaves createdPayload null, so a failure below never deletes a
            // payload this attempt did not create.
            val payload = orphan
                ?: transport.create(revision.payload, "application/zip", file).also {
                    createdPayload = it
                }
            // The payload is confirmed before the record appears, so a visible record never points
            // at an unverified payload.
            verify(transport, payload, revision.payloadBytes, revision.payloadSha256)
            scratch.writeBytes(revision.encode())
            val record = transport.create(revision.recordName, "application/json", scratch)
            createdRecord = record
            // Compares the uploaded record with the local bytes just written to scratch.
            verify(
                transport,
                record,
                scratch.length(),
                SyncProtocol.sha256(scratch.readBytes()),
            )
            return Remote(revision, payload)
        } catch (error: Exception) {
            // Remove whatever this attempt created, even when the caller is cancelled.
            withContext(NonCancellable) {
                // The record is removed before the payload, so the store never holds a record
                // whose payload is already gone.
                createdRecord?.let {
                    try {
                        transport.removeCreated(it)
                    } catch (ignored: Exception) {
                    }
                }
                createdPayload?.let {
                    try {
                        transport.removeCreated(it)
                    } catch (ignored: Exception) {
                    }
                }
            }
            // Cleanup failures are swallowed so the original error is the one the caller sees.
            throw error
        } finally {
            // scratch is deleted on every path, including the early return from adoption.
            scratch.delete()
        }
    }

    /**
     * Streams the entry once, counting bytes and hashing them together, and stops as soon as the
     * count passes the expected size.
     */
    private suspend fun verify(
        transport: SyncTransport,
        entry: SyncTransport.Entry,
        bytes: Long,
        sha256: String,
    ) {
        var size = 0L
        var hash = ""
        transport.read(entry) { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                size += count
                require(size <= bytes) { "Provider wrote unexpected bytes" }
                digest.update(buffer, 0, count)
            }
            hash = digest.digest().joinToString("") { "%02x".format(it) }
        }
        // Catches short copies that the in-loop check cannot, such as 90 bytes read when 100 are
        // expected.
        require(size == bytes && hash == sha256) { "Provider copy failed verification" }
    }

    /**
     * Any failure deletes out, so a partial or unverified file is never left behind.
     */
    suspend fun fetch(
        transport: SyncTransport,
        remote: Remote,
        out: File,
    ): File = try {
        transport.read(remote.payload) { input ->
            out.outputStream().use { output ->
                var copied = 0L
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    copied += count
                    // Stops as soon as the stream exceeds the size declared in the commit.
                    require(copied <= remote.revision.payloadBytes) {
                        "Incoming snapshot exceeds declared size"
                    }
                    output.write(buffer, 0, count)
                }
            }
        }
        // Catches a stream that ended early.
        require(out.length() == remote.revision.payloadBytes) { "Incomplete incoming snapshot" }
        val sha = out.inputStream().use { AutomaticBackup.digest(it) }
            .joinToString("") { "%02x".format(it) }
        // Both the byte hash and the content fingerprint must match the commit before out is
        // returned.
        require(
            sha == remote.revision.payloadSha256 &&
                SyncSnapshot.fingerprint(out) == remote.revision.content,
        ) { "Incoming snapshot verification failed" }
        out
    } catch (error: Exception) {
        out.delete()
        throw error
    }
}
