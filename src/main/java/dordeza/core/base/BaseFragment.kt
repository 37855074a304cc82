package dordeza.core.base

import androidx.fragment.app.Fragment

/**
 * Base class of the app's screens.
 */
abstract class BaseFragment : Fragment()
