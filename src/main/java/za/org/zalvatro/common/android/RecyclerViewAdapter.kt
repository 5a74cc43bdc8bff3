package za.org.zalvatro.common.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * Lists [list] with one row per item. The view type of a row is its layout id (getLayoutId), and
 * each holder binds its item through [Binder] and reports taps to [onItemClick].
 */
abstract class RecyclerViewAdapter<T>(private val list: List<T>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    ItemClickListener {

    abstract fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder

    abstract fun getLayoutId(position: Int, obj: T): Int

    abstract fun onItemClick(position: Int, view: View, obj: T)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return getViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as Binder<T>).bind(list!![position])
        holder.setOnItemClickListener(this)
    }

    override fun getItemCount(): Int = list?.size ?: 0

    override fun getItemViewType(position: Int): Int = getLayoutId(position, list!![position])

    override fun onItemClick(position: Int, view: View) {
        onItemClick(position, view, list!![position])
    }

    interface Binder<T> {
        fun bind(data: T)

        fun setOnItemClickListener(itemClickListener: ItemClickListener)
    }
}
