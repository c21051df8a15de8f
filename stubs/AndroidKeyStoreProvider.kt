// Stand-in for the device's Android keystore under Robolectric: real EC keys, kept in memory.
package io.flutter.plugins.localauth.securestorage

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore2.AndroidKeyStoreSpi
import java.security.*
import java.security.spec.AlgorithmParameterSpec

private val keys = HashMap<String, Key>()

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    class Store : AndroidKeyStoreSpi() {
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?) {}

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        /**
         * Only the alias and curve parameters of the spec are used, so purposes and
         * user-authentication settings go unenforced, unlike the Android keystore, which enforces
         * them.
         */
        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(spec.algorithmParameterSpec)
            return generator.generateKeyPair().also { keys[spec.keystoreAlias] = it.private }
        }
    }
}
