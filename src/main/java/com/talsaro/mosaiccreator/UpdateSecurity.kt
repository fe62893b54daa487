/*
 * Verifies a signed update catalog, checks update URLs and hashes files. verify reads a JSON
 * envelope and checks its Base64 payload against an ECDSA P-256 signature made with a raw public
 * key. Only after that check does it enforce schema, channel, sequence and expiry rules, then
 * return the catalog. trusted accepts only HTTPS URLs under a fixed path on the base URL's host,
 * and hash returns a hex SHA-256 digest.
 */
package com.talsaro.mosaiccreator

import org.json.JSONObject
import java.io.File
import java.math.BigInteger
import java.net.URL
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.time.Instant
import java.util.Base64

object UpdateSecurity {
    fun verify(
        data: ByteArray,
        publicKey: String,
        channel: String,
        highest: Long,
        now: Long = Instant.now().epochSecond
    ): JSONObject {
        // The size cap runs before any parsing, so oversized input fails without building a JSON
        // tree.
        require(data.size <= 256_000) { "Update catalog too large" }
        val envelope = JSONObject(String(data, Charsets.UTF_8))
        val payload = Base64.getDecoder().decode(envelope.getString("payload"))
        val rawKey = Base64.getDecoder().decode(publicKey)
        // Uncompressed P-256 point: 0x04 followed by 32-byte X and Y
        require(rawKey.size == 65 && rawKey[0] == 4.toByte()) { "Invalid verification key" }

        val parameters = AlgorithmParameters.getInstance("EC")
        parameters.init(ECGenParameterSpec("secp256r1"))
        val parameterSpec = parameters.getParameterSpec(ECParameterSpec::class.java)
        // Signum 1 reads each 32-byte coordinate as unsigned, so a leading byte of 0x80 or more
        // stays positive.
        val point = ECPoint(BigInteger(1, rawKey.copyOfRange(1, 33)), BigInteger(1, rawKey.copyOfRange(33, 65)))
        val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, parameterSpec))
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(payload)
        }
        // The signature covers the raw payload bytes, so the catalog is parsed only after
        // verification succeeds.
        require(signature.verify(Base64.getDecoder().decode(envelope.getString("signature")))) {
            "Update signature verification failed"
        }

        val catalog = JSONObject(String(payload, Charsets.UTF_8))
        // A sequence equal to highest passes, so the same catalog can be accepted again, while a
        // lower one fails.
        require(catalog.getInt("schema") == 1 && catalog.getString("channel") == channel &&
            catalog.getLong("sequence") >= highest) {
            "Outdated or unsupported catalog"
        }
        val expires = Instant.parse(catalog.getString("expires")).epochSecond
        // For example, with now=1000 an expiry from 1001 through 2,679,400 passes.
        require(expires > now && expires <= now + 86_400L * 31 &&
            catalog.getJSONArray("releases").length() <= 30) {
            "Catalog expired or device clock incorrect"
        }
        return catalog
    }

    fun trusted(text: String, base: String): URL {
        val url = URL(text)
        val root = URL(base)
        // Ports are compared as written, so an explicit 443 does not match an omitted port (-1).
        require(url.protocol == "https" && url.host == root.host && url.port == root.port &&
            url.userInfo == null && url.query == null && url.ref == null &&
            url.path.startsWith("${root.path}/mosaic-creator/")) { "Untrusted update URL" }
        return url
    }

    fun hash(file: File): String = file.inputStream().use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(1 shl 18)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        digest.digest().joinToString("") { "%02x".format(it) }
    }
}
