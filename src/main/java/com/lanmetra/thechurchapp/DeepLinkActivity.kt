/*
 * Relays each intent it receives, at launch and through onNewIntent, to SplashActivity by
 * retargeting the same Intent object, so its data, extras and flags travel with it, and then
 * finishes itself.
 */
package com.lanmetra.thechurchapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * DeepLinkActivity's exist to pipe launch intents to the SplashActivity
 */
class DeepLinkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val receivedIntent = intent
        if ( receivedIntent != null ) {
            forwardToSplash( receivedIntent )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        forwardToSplash(intent)
    }

    private fun forwardToSplash( forwardedIntent : Intent ) {

        with( forwardedIntent ) {

            setClass( this@DeepLinkActivity, SplashActivity::class.java )

            startActivity( this )
            finish()
        }
    }
}
