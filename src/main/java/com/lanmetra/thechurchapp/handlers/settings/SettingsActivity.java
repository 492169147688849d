package com.lanmetra.thechurchapp.handlers.settings;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts a settings screen opened on its own. SettingsFragment hides the main toolbar and shows its
 * own collapsing one, whose icon header takes the place of the list header here.
 */
public class SettingsActivity extends FragmentHostActivity
{
}
