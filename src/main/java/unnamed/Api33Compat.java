/*
 * Reads the Intent.EXTRA_INTENT extra with the typed getParcelableExtra that API 33 added.
 */
package unnamed;

import android.content.Intent;

/** API 33 typed extras. */
public final class Api33Compat {

    public static Intent getIntentExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
