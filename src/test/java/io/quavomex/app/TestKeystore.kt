/*
 * Registers a JCA provider named "AndroidKeyStore" whose KeyStore and AES KeyGenerator share one
 * in-memory map from alias to key. A key generated from a KeyGenParameterSpec is stored under that
 * spec's alias, so a later lookup through KeyStore.getInstance("AndroidKeyStore") finds it. Call
 * install before the app asks for either service: it empties the map each time and adds the
 * provider only if none of that name is registered yet.
 */
package io.quavomex.app

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the Android Keystore, which Robolectric lacks: a provider named "AndroidKeyStore"
 * holding AES keys in memory, generated from a KeyGenParameterSpec as the real one does.
 */
object TestKeystore : Provider("AndroidKeyStore", "1", "Android Keystore stand-in for tests") {
    /**
     * Provider is Serializable, so this keeps deserialization returning the singleton.
     */
    private fun readResolve(): Any = TestKeystore
    /**
     * Shared by Store and every Generator, keyed by alias.
     */
    val stored = ConcurrentHashMap<String, Key>()

    init {
        // JCA builds these classes by reflection from the name, so they need public no-argument
        // constructors.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    fun install() { stored.clear(); if (Security.getProvider(name) == null) Security.addProvider(this) }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Password and chain are ignored, and a later entry under the same alias replaces the
         * earlier one.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { stored[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        /**
         * Copies the keys first, so the enumeration is a snapshot.
         */
        override fun engineAliases() = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Load and store do nothing, so KeyStore.load(null) succeeds and the keys stay in the map.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) {}
        /**
         * Any other spec type throws ClassCastException.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        /**
         * Always 32 random bytes, an AES-256 key whatever size was asked. Without a spec the alias
         * is null and the key is not stored.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { key -> alias?.let { stored[it] = key } }
    }
}
