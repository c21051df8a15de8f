package io.flutter.plugins.localauth.securestorage

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object KeyEnclaveHelper {
    val ANDROID_KEYSTORE: String = "AndroidKeyStore"

    /* Generates an EC key pair in the Android keystore.
     *
     * The key pair is stored under the given tag, which is used to
     * sign data with it or delete it afterwards.
     * Returns the Base64-encoded public key.
     */
    fun generateKey(tag: String): String {
        // Generates a new EC key pair with the specified parameters and store it under the specified alias
        val keyPairGenerator =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)

        val parameterSpec =
            KeyGenParameterSpec.Builder(
                tag,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setDigests(KeyProperties.DIGEST_SHA512)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .build()

        keyPairGenerator.initialize(parameterSpec)

        // DEFAULT inserts line breaks. A P-256 public key encodes to 91 bytes, which becomes 124
        // characters with a newline.
        return Base64.encodeToString(
            keyPairGenerator.generateKeyPair().public.encoded,
            Base64.DEFAULT
        )
    }

    fun deleteKey(tag: String) {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        // The keystore must be loaded before any entry is read or deleted.
        keyStore.load(null)
        keyStore.deleteEntry(tag)
    }

    fun signData(tag: String, message: String): String {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            // If no key exists under the tag, this cast throws, and the throw is wrapped below.
            val privateKey = keyStore.getKey(tag, null) as PrivateKey

            // Must match the SHA-512 digest the key was generated with, or the keystore rejects
            // initSign.
            val signature = Signature.getInstance("SHA512withECDSA")

            signature.initSign(privateKey)
            signature.update(message.toByteArray())

            val signatureBytes =
                signature.sign() ?: throw Error("invalid signature")
            return Base64.encodeToString(signatureBytes, Base64.DEFAULT)
        } catch (exception: KeyPermanentlyInvalidatedException) {
            throw exception
        } catch (exception: Exception) {
            throw RuntimeException(exception)
        }
    }
}
