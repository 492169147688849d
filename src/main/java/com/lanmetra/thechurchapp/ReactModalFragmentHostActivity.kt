package com.lanmetra.thechurchapp

/**
 * A [FragmentHostActivity] for React Native handlers presented as a kit modal. Its manifest entry
 * gives it a translucent theme, so the screen it opened over stays visible around the modal,
 * whose fragment draws a transparent background and no toolbar.
 */
class ReactModalFragmentHostActivity : FragmentHostActivity()
