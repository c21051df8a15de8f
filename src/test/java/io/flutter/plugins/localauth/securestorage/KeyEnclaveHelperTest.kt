/*
 * Checks that KeyEnclaveHelper signatures verify only with the matching public key from
 * generateKey and message, and that signing fails once that alias is deleted.
 */
package io.flutter.plugins.localauth.securestorage

import android.util.Base64
import java.security.*
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyEnclaveHelperTest {
    /**
     * Runs for each test instance; Security.addProvider returns -1 and adds nothing when a
     * provider with the same name is already installed.
     */
    init { Security.addProvider(AndroidKeyStoreProvider()) }

    /**
     * Takes an X.509-encoded EC public key and a DER signature, both in Base64, and checks
     * SHA512withECDSA over the message's UTF-8 bytes.
     */
    private fun verifies(publicKey: String, message: String, signature: String): Boolean {
        val bytes = Base64.decode(publicKey, Base64.DEFAULT)
        val verifier = Signature.getInstance("SHA512withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes)))
        verifier.update(message.toByteArray())
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT))
    }

    @Test
    fun signatureVerifiesOnlyUnderItsOwnKeyAndMessage() {
        val keyA = KeyEnclaveHelper.generateKey("a")
        val keyB = KeyEnclaveHelper.generateKey("b")
        val signature = KeyEnclaveHelper.signData("a", "message")
        assertTrue(verifies(keyA, "message", signature))
        // A key generated under another alias must reject the same signature.
        assertFalse(verifies(keyB, "message", signature))
        assertFalse(verifies(keyA, "other", signature))
    }

    @Test
    fun signDataThrowsAfterDeleteKey() {
        KeyEnclaveHelper.generateKey("a")
        KeyEnclaveHelper.generateKey("b")
        KeyEnclaveHelper.deleteKey("a")
        assertThrows(RuntimeException::class.java) { KeyEnclaveHelper.signData("a", "message") }
        // Must not throw, which shows that deleteKey removed only alias a.
        KeyEnclaveHelper.signData("b", "message")
    }
}
