package yo.skyeraser.activity

import android.app.Activity
import android.os.Bundle

/**
 * Stand-in for the landscape photo editor (its properties and its editor, by intent action), which
 * is not part of this build: it closes at once, cancelled, so the landscape stays as it was.
 */
class SkyEraserActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result is set before finish, so the caller sees RESULT_CANCELED and keeps the
        // landscape unchanged.
        setResult(RESULT_CANCELED)
        finish()
    }
}
