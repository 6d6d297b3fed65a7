/*
 * Lists the user's linked e-stores; a row's remove control reports the row to the listener.
 */
package com.fensatia.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fensatia.R
import com.fensatia.retrofit.response.Store
import com.lorneza.listener.BaseRecyclerListener

class StoreAdapter(private val listener: BaseRecyclerListener<Store>) :
    RecyclerView.Adapter<StoreAdapter.ViewHolder>() {

    /**
     * The adapter owns this list. Callers change what is shown only through addItems.
     */
    private val items = ArrayList<Store>()

    /** Shows the given stores in place of the current ones. */
    fun addItems(list: List<Store>) {
        // Clearing first and then adding the new stores copies them into the adapter's list, so
        // later changes to the caller's list do not show until addItems is called again.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_store, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val store = items[position]
        // The row shows the Store's store field as its name.
        holder.name.text = store.store
        holder.remove.setOnClickListener {
            // bindingAdapterPosition is read when the tap happens, so a row that has moved since
            // it was bound reports its current position. During removal it can be
            // RecyclerView.NO_POSITION (-1).
            listener.onRecyclerItemClick(it, holder.bindingAdapterPosition, store)
        }
    }

    override fun getItemCount() = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_store)
        val remove: View = view.findViewById(R.id.iv_remove)
    }
}
