package com.lanmetra.thechurchapp.dataObjects

import com.lanmetra.thechurchapp.R

/**
 * Ids shared by the host activities and their fragments.
 */
object Constants {

    /** View id of the toolbar title (the FadingTextView inside main_toolbar). */
    val ACTIONBAR_TITLE_ID: Int = R.id.actionbar_title
}
