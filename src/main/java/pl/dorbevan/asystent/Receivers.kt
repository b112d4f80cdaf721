package pl.dorbevan.asystent

import android.content.BroadcastReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Uruchamia suspendowaną pracę w odbiorniku z goAsync, żeby system nie uciął procesu. */
internal fun BroadcastReceiver.async(block: suspend () -> Unit) {
    // goAsync keeps the broadcast alive past onReceive; finish must always run, hence the finally
    // block.
    val pending = goAsync()
    CoroutineScope(Dispatchers.IO).launch {
        try {
            block()
        } catch (_: Exception) {
            // błędy pracy w tle są pomijane
        } finally {
            pending.finish()
        }
    }
}
