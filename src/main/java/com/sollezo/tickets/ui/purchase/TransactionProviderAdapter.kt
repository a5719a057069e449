/*
 * Shows transaction providers as tappable cards, each with a Glide-loaded image and a name, and
 * outlines the selected one with an accent stroke. Assigning providers replaces the backing list,
 * recomputes the selected index from the provider passed at construction when there is one, and
 * redraws every row. A tap stores the new index, redraws the old and new rows, then passes that
 * provider to the callback.
 */
package com.sollezo.tickets.ui.purchase

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.sollezo.tickets.R
import com.sollezo.tickets.models.TransactionProvider
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView

class TransactionProviderAdapter(
  private val selectedProvider: TransactionProvider? = null,
  private val onClick: (TransactionProvider) -> Unit,
) : RecyclerView.Adapter<TransactionProviderAdapter.ProviderHolder>() {
  private val _providers: MutableList<TransactionProvider> = mutableListOf()

  private var selectedIndex: Int? = null

  var providers: List<TransactionProvider>
    get() = _providers
    set(value) {
      _providers.clear()
      _providers.addAll(value)
      if (selectedProvider != null) {
        // indexOf compares with equals; a provider absent from the new list yields -1, which
        // matches no row, so no card is outlined.
        selectedIndex = _providers.indexOf(selectedProvider)
      }
      notifyDataSetChanged()
    }

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int,
  ): ProviderHolder =
    ProviderHolder(
      LayoutInflater.from(parent.context).inflate(R.layout.item_transaction_provider, parent, false)
    )

  override fun getItemCount() = providers.size

  override fun onBindViewHolder(
    holder: ProviderHolder,
    position: Int,
  ) {
    holder.bind(_providers[position])
  }

  internal fun setSelected(index: Int) {
    // The previous row is redrawn too, so its stroke turns transparent while the tapped row gains
    // the accent.
    selectedIndex?.let { notifyItemChanged(it) }
    selectedIndex = index
    notifyItemChanged(index)
  }

  inner class ProviderHolder(view: View) : RecyclerView.ViewHolder(view) {
    @ColorInt private val strokeSelectedColor: Int

    init {
      // The theme's accent attribute wins, with the app accent color as fallback; the typed array
      // must be read before recycle releases it.
      view.context.obtainStyledAttributes(R.styleable.SollezoCoreStyleAttributes).run {
        strokeSelectedColor =
          getColor(
            R.styleable.SollezoCoreStyleAttributes_bm_accent_color,
            ContextCompat.getColor(view.context, R.color.bm_colorAccent),
          )
        recycle()
      }

      itemView.setOnClickListener {
        val position = adapterPosition
        // A row tapped while the list is being replaced has no position yet.
        if (position == RecyclerView.NO_POSITION) return@setOnClickListener
        setSelected(position)
        onClick(_providers[position])
      }
    }

    fun bind(transactionProvider: TransactionProvider) {
      Glide.with(itemView).load(transactionProvider.image).into(itemView.findViewById<ImageView>(R.id.ivProvider))
      itemView.findViewById<TextView>(R.id.tvProvider).text = transactionProvider.name

      itemView
          .findViewById<MaterialCardView>(R.id.cardContainer)
          .setStrokeColor(
            if (adapterPosition == selectedIndex) {
              strokeSelectedColor
            } else {
              Color.TRANSPARENT
            },
          )
    }
  }
}
