package pl.dorbevan.asystent

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Side-effect that runs when the lifecycle owner pauses or it gets disposed.
 */
class CardsPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Nothing needs to be released on pause or dispose.
     */
    override fun runPauseOrOnDisposeEffect() {
    }
}
