/*
 * Shows the help screen by inflating its layout binding and returning the root view. The binding
 * is not stored, so the fragment keeps no view reference.
 */
package quest.side.vr.ui.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import quest.side.vr.databinding.FragmentHelpBinding

/** The nav_help destination: the help text. */
class HelpFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentHelpBinding.inflate(inflater, container, false).root
}
