package de.evritia.screenprotector.utils;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities.
 */
public class BasicActivity extends AppCompatActivity {
}
