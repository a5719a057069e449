/*
 * Fragment showing the signed-in user's store orders. It observes the user in the activity-scoped
 * AccountViewModel and asks it for the orders whenever a user is present. The result goes into a
 * private adapter, and an empty-state image is shown or hidden to match. A signed-out user or a
 * failed request leaves the list empty.
 */
package com.sollezo.core.ui.orders.store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.R
import com.sollezo.core.extensions.formatISODate
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.models.StoreOrder
import com.sollezo.core.viewmodels.AccountViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/** The user's orders in the team store (the store tab of SollezoOrdersFragment). */
class StoreOrdersFragment : Fragment() {

    /**
     * Shared with the hosting activity through Koin, so other fragments observe the same user.
     */
    private val viewModel: AccountViewModel by sharedViewModel()

    /**
     * Created once per fragment and attached again to each new view.
     */
    private val ordersAdapter = StoreOrdersAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bm_store_orders, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rvStoreOrders).adapter = ordersAdapter

        // Orders are loaded for each signed-in user; signed out, the list stays empty.
        viewModel.user.observe(viewLifecycleOwner, androidx.lifecycle.Observer { user ->
            if (user == null) {
                showOrders(listOf())
            } else {
                // A failed call has no response, so it shows as an empty list with the empty
                // image.
                viewModel.getUserStoreOrders { handler -> showOrders(handler.response ?: listOf()) }
            }
        })
    }

    private fun showOrders(orders: List<StoreOrder>) {
        // The answer may arrive after the view is destroyed; in that case nothing is updated.
        val root = view ?: return
        ordersAdapter.setOrders(orders)
        root.findViewById<ImageView>(R.id.ivEmpty).visibility =
            if (orders.isEmpty()) View.VISIBLE else View.GONE
    }

    private class StoreOrdersAdapter : RecyclerView.Adapter<StoreOrdersAdapter.OrderHolder>() {
        private var orders: List<StoreOrder> = listOf()

        fun setOrders(orders: List<StoreOrder>) {
            this.orders = orders
            // The whole list is redrawn because each call replaces the list completely.
            notifyDataSetChanged()
        }

        class OrderHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvOrder: TextView = view.findViewById(R.id.tvOrder)
            val tvStore: TextView = view.findViewById(R.id.tvStore)
            val tvDate: TextView = view.findViewById(R.id.tvDate)
            val tvStatus: TextView = view.findViewById(R.id.tvStatus)
            val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OrderHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_bm_store_order, parent, false)
        )

        override fun getItemCount() = orders.size

        override fun onBindViewHolder(holder: OrderHolder, position: Int) {
            val order = orders[position]
            holder.tvOrder.text =
                holder.itemView.context.getString(R.string.bm_store_order_number, order.id)
            holder.tvStore.text = order.store.name ?: ""
            // A date written without a zone is read as UTC and shown in the device time zone. An
            // unreadable date is shown unchanged.
            holder.tvDate.text = order.createdAt?.formatISODate("dd MMM yyyy", true) ?: ""
            holder.tvStatus.text = order.status ?: ""
            // Default-locale formatting: 250.0 shows as $250.00 where the decimal separator is a
            // dot.
            holder.tvTotal.text = String.format("$%.2f", order.total)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = StoreOrdersFragment()
    }
}
