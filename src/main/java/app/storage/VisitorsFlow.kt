/*
 * Turns a flow of stored visitor lists into UI visitor lists and adds a picture from the app's
 * files directory when a matching file exists. collect wraps the caller's collector. That
 * collector maps each entry of each upstream list and emits the whole list downstream. The
 * directory scan and the file read run inside emit, once for every entry of every emission.
 */
package app.storage

import app.data.settings.Visitor as UIVisitor
import app.storage.message.Visitor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.solnorix.vdv.Application
import java.io.FileInputStream

class VisitorsFlow(private val upstream: Flow<List<Visitor>>):Flow<List<UIVisitor>> {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private class VisitorsCollector(private val downstream:FlowCollector<List<UIVisitor>>):
        FlowCollector<List<Visitor>> {
        ////////////////////////////////////////////////////////////////////////////////////////////
        override suspend fun emit(value: List<Visitor>) {
            downstream.emit(
                value.map {
                    // The name comes from address and date, so address A and date D look for
                    // visitor_A_D.png.
                    val file = "visitor_${it.address}_${it.date}.png"
                    val byteArray: ByteArray? = try {
                        var ret: ByteArray? = null
                        val filesDir = Application.context.filesDir
                        // Needs an exact name match. If the directory listing is null or no file
                        // matches, ret stays null and the visitor has no image.
                        filesDir.listFiles()?.find {
                            it.name == file
                        }?.also {
                            FileInputStream(it).use { inputStream ->
                                val bytes = ByteArray(inputStream.available())
                                inputStream.read(bytes)
                                ret = bytes
                            }
                        }
                        ret
                    } catch(_: Exception) {
                        null
                    }
                    UIVisitor(
                        it.id,
                        it.address,
                        it.date,
                        when(it.type) {
                            // Type 0 means door opened and 1 means accepted. Every other value,
                            // negatives included, becomes Dismissed.
                            0 -> UIVisitor.Outcome.DoorOpened
                            1 -> UIVisitor.Outcome.Accepted
                            else -> UIVisitor.Outcome.Dismissed
                        },
                        it.name,
                        byteArray
                    )
                }
            )
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    override suspend fun collect(collector: FlowCollector<List<UIVisitor>>) {
        // Each collect starts a new upstream subscription and suspends until upstream completes.
        upstream.collect(VisitorsCollector(collector))
    }
}
