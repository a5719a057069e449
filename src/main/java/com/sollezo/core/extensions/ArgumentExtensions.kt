package com.sollezo.core.extensions

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import java.io.Serializable

/** Reads the fragment argument [key] on first access, or [default] when it is absent. */
@Suppress("UNCHECKED_CAST")
fun <T> Fragment.argument(key: String, default: T? = null): Lazy<T> = lazy {
    (arguments?.get(key) ?: default) as T
}

/** Reads the intent extra [key] on first access, or [default] when it is absent. */
@Suppress("UNCHECKED_CAST")
fun <T> Activity.argument(key: String, default: T? = null): Lazy<T> = lazy {
    (intent?.extras?.get(key) ?: default) as T
}

/** Puts [args] into the fragment's arguments (merged with the existing ones) and returns the fragment. */
fun <T : Fragment> T.withArguments(vararg args: Pair<String, Any?>): T {
    val bundle = arguments ?: Bundle()
    args.forEach { (key, value) ->
        when (value) {
            null -> bundle.putString(key, null)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Float -> bundle.putFloat(key, value)
            is Double -> bundle.putDouble(key, value)
            is String -> bundle.putString(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException("Unsupported argument type for $key: ${value.javaClass}")
        }
    }
    arguments = bundle
    return this
}
