// Stands in for the support library's SparseArrayCompat (support-v4 25.1.1, not served): androidx's.
package android.support.v4.util

open class SparseArrayCompat<E> : androidx.collection.SparseArrayCompat<E>()
