/*
 * Casts each emitted value to a list, pairs it with true, and re-emits the pair to the wrapped
 * collector.
 */
package ai.galdator.app

import kotlinx.coroutines.flow.FlowCollector

class ListPairCollector<T>(
    private val collector: FlowCollector<Pair<List<Any?>, Boolean>>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        collector.emit(Pair(value as List<Any?>, true))
    }
}
