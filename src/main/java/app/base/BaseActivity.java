package app.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens: the AppCompat activity that dialogs, permission helpers and
 * fragments take as their host (action bar, fragment manager, permission requests).
 */
public abstract class BaseActivity extends AppCompatActivity {
}
