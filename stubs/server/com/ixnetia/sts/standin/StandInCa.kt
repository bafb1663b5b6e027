// Stand-in for the certificate server (CA side): a stand-in certificate authority that makes EC key
// pairs, issues X.509 certificates and signs, verifies, encrypts and decrypts with them. Used by CertServer.
package com.ixnetia.sts.standin

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONObject
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import javax.crypto.Cipher

/**
 * Builds a fresh 256-bit EC key pair and a self-signed ten-year CA certificate with each new
 * instance, so certificates only chain to the instance that issued them. That CA key signs the
 * certificates made by issue, info describes them as JSON, sign and verify use SHA256withECDSA,
 * encrypt and decrypt use ECIES, and the Base64 key parsers give null on bad input.
 */
internal class StandInCa {
    private val bc = BouncyCastleProvider()
    private val random = SecureRandom()
    private val caKeys = newKeyPair()
    private val caName = X500Name("CN=Stand-in CA,O=Stand-in,C=CN")

    val certificate: X509Certificate = JcaX509CertificateConverter().setProvider(bc).getCertificate(
        JcaX509v3CertificateBuilder(caName, serial(), Date(), Date(System.currentTimeMillis() + 3650L * DAY), caName, caKeys.public)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
            .build(JcaContentSignerBuilder(ALGORITHM).setProvider(bc).build(caKeys.private))
    )

    fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC", bc).apply { initialize(256, random) }.generateKeyPair()

    fun issue(subject: X500Name, key: PublicKey, notAfter: Date, usage: Int): X509CertificateHolder =
        JcaX509v3CertificateBuilder(caName, serial(), Date(), notAfter, subject, key)
            .addExtension(Extension.keyUsage, true, KeyUsage(usage))
            .build(JcaContentSignerBuilder(ALGORITHM).setProvider(bc).build(caKeys.private))

    /** A subject from the holder's fields, skipping the empty ones. */
    fun subject(rdns: Map<ASN1ObjectIdentifier, String>): X500Name =
        X500NameBuilder(BCStyle.INSTANCE).apply { rdns.forEach { (oid, value) -> if (value.isNotEmpty()) addRDN(oid, value) } }.build()

    /** The certificate's description that the SDK caches beside it (signCertInfo / encCertInfo). */
    fun info(cert: X509CertificateHolder, ext: Map<String, String>): String = JSONObject().apply {
        put("certSN", cert.serialNumber.toString(16))
        put("version", "V" + cert.versionNumber)
        put("notBefore", DATE.format(cert.notBefore))
        put("notAfter", DATE.format(cert.notAfter))
        put("certAlgorithm", ALGORITHM)
        put("issuerDN", names(cert.issuer))
        put("subjectDN", names(cert.subject))
        put("subjectEXT", JSONObject(ext))
    }.toString()

    private fun names(name: X500Name) = JSONObject().apply {
        DN_KEYS.forEach { (key, oid) -> put(key, name.getRDNs(oid).firstOrNull()?.first?.value?.toString() ?: "") }
    }

    fun sign(key: PrivateKey, data: ByteArray): ByteArray =
        Signature.getInstance(ALGORITHM, bc).run { initSign(key); update(data); sign() }

    fun verify(key: PublicKey, data: ByteArray, signature: ByteArray): Boolean =
        runCatching { Signature.getInstance(ALGORITHM, bc).run { initVerify(key); update(data); verify(signature) } }.getOrDefault(false)

    /** True when the private key is the other half of the public key. */
    fun matches(key: PrivateKey, public: PublicKey): Boolean = ByteArray(32).also { random.nextBytes(it) }.let {
        runCatching { verify(public, it, sign(key, it)) }.getOrDefault(false)
    }

    fun encrypt(key: PublicKey, data: ByteArray): ByteArray =
        Cipher.getInstance("ECIES", bc).run { init(Cipher.ENCRYPT_MODE, key, random); doFinal(data) }

    fun decrypt(key: PrivateKey, data: ByteArray): ByteArray =
        Cipher.getInstance("ECIES", bc).run { init(Cipher.DECRYPT_MODE, key); doFinal(data) }

    /** A PKCS#8 private key as the SDK keeps it (Base64), or null when it is not one. */
    fun privateKey(base64: String): PrivateKey? =
        runCatching { KeyFactory.getInstance("EC", bc).generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(base64))) }.getOrNull()

    /** An X.509 SubjectPublicKeyInfo (Base64), or null when it is not one. */
    fun publicKey(base64: String): PublicKey? =
        runCatching { KeyFactory.getInstance("EC", bc).generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64))) }.getOrNull()

    private fun serial() = BigInteger(63, random).add(BigInteger.ONE)

    companion object {
        const val ALGORITHM = "SHA256withECDSA"
        const val DAY = 24L * 3600 * 1000
        private val DATE = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        private val DN_KEYS = linkedMapOf(
            "cn" to BCStyle.CN, "ou" to BCStyle.OU, "givenname" to BCStyle.GIVENNAME, "o" to BCStyle.O,
            "l" to BCStyle.L, "e" to BCStyle.E, "st" to BCStyle.ST, "c" to BCStyle.C
        )
    }
}
