package za.org.zalvatro.common.android

import android.view.View

/**
 * What a row holder reports a tap to; RecyclerViewAdapter implements it.
 */
interface ItemClickListener {
    fun onItemClick(position: Int, view: View)
}
