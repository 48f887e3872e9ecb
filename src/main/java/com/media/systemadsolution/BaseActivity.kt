package com.media.systemadsolution

import androidx.activity.ComponentActivity

/**
 * The AndroidX activity under the module's activities, for lifecycle and lifecycleScope.
 */
open class BaseActivity : ComponentActivity()
