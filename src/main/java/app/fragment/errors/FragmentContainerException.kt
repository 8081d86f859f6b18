package app.fragment.errors

import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * An exception describing a [Fragment] added to a [ViewGroup] container in an unsupported way:
 * either to a container that is not a [androidx.fragment.app.FragmentContainerView], or through
 * the `<fragment>` tag.
 *
 * @param fragment the fragment that triggered the exception
 * @property container the [ViewGroup] container the fragment was added to
 * @constructor Creates a [FragmentContainerException] for the [fragment] and [container];
 * [violationType] 1 selects the "not a FragmentContainerView" message, any other value the
 * `<fragment>` tag message.
 */
public class FragmentContainerException(
    fragment: Fragment,
    public val container: ViewGroup,
    violationType: Int,
) : FragmentException(
    fragment,
    when (violationType) {
        // Any value other than 1, including 0 or negative values, selects the <fragment> tag
        // message, so only the exact value 1 produces the "not a FragmentContainerView" wording.
        1 -> "Attempting to add fragment $fragment to container $container which is not a " +
                "FragmentContainerView"
        else -> "Attempting to use <fragment> tag to add fragment $fragment to container $container"
    }
)
