// Stand-in for the Koin 1.x API (org.koin, not served by the registry), written from the project's callers.
package org.koin.core.parameter

/** Values handed to a definition at injection time; read with destructuring: { (a: A) -> ... }. */
class ParameterList(vararg val values: Any?) {

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(index: Int): T =
        if (index < values.size) values[index] as T
        else throw IllegalStateException("No injection parameter at index $index (got ${values.size})")

    operator fun <T> component1(): T = get(0)
    operator fun <T> component2(): T = get(1)
    operator fun <T> component3(): T = get(2)
    operator fun <T> component4(): T = get(3)
    operator fun <T> component5(): T = get(4)
}

typealias ParameterDefinition = () -> ParameterList

fun parametersOf(vararg values: Any?): ParameterList = ParameterList(*values)

fun emptyParameterDefinition(): ParameterDefinition = { ParameterList() }
