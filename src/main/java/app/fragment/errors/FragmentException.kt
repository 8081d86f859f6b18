package app.fragment.errors

import androidx.fragment.app.Fragment

/**
 * An exception describing a misuse of a [Fragment].
 *
 * @property fragment the fragment that triggered the exception
 * @constructor Creates a [FragmentException] with the given [fragment] and exception [message].
 */
public abstract class FragmentException(
    public val fragment: Fragment,
    message: String?,
) : RuntimeException(message)
