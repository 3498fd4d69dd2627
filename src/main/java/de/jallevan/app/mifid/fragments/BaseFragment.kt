/*
 * Minimal fragment that inflates the history layout and sets the host's action bar title to the
 * history title once its view exists. It must be hosted by MainActivity, because the lazy cast
 * first runs in onViewCreated and throws ClassCastException under any other activity.
 */
package de.jallevan.app.mifid.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.extensions.setActionBarTitle

private const val TAG = "de.jallevan."

class BaseFragment : Fragment() {
    companion object {
        fun newInstance(): BaseFragment = BaseFragment()
    }

    private val mainActivity by lazy { activity as MainActivity }

    // region Base lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.setActionBarTitle(R.string.fm_title_history)
    }
}
