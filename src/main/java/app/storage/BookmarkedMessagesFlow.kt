/*
 * Turns a flow of stored message lists into a flow of UI message lists. collect wraps the caller's
 * collector in a private collector. Each upstream list is then converted entry by entry and
 * emitted downstream right away, in the same order and with nothing buffered.
 */
package app.storage

import app.data.settings.Message as UIMessage
import app.storage.message.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BookmarkedMessagesFlow(private val upstream: Flow<List<Message>>):Flow<List<UIMessage>> {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private class BookmarkedMessagesCollector(private val downstream:FlowCollector<List<UIMessage>>):
        FlowCollector<List<Message>> {
        ////////////////////////////////////////////////////////////////////////////////////////////
        override suspend fun emit(value: List<Message>) {
            downstream.emit(
                value.map {
                    // Every entry becomes a Text-type UI message carrying the stored id, address,
                    // date, text and bookmarked flag, so an empty upstream list goes downstream as
                    // an empty list.
                    UIMessage(
                        it.id,
                        it.address,
                        it.date,
                        it.text,
                        UIMessage.MessageType.Text,
                        it.bookmarked
                    )
                }
            )
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    override suspend fun collect(collector: FlowCollector<List<UIMessage>>) {
        // Each call to collect subscribes to upstream anew and suspends until upstream completes.
        upstream.collect(BookmarkedMessagesCollector(collector))
    }
}
