/*
 * Presents a bottom sheet of support choices and reports the tapped row to a Listener. newInstance
 * stores an item count in the arguments, and onViewCreated treats the inflated root as a
 * RecyclerView and attaches the adapter. onCreateDialog forces the sheet fully open each time it
 * is shown. onAttach resolves the listener from the parent fragment or the host context, and
 * onDetach clears it, so taps after detach report nothing.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class SupportDialogFragment : BottomSheetDialogFragment() {
    var mListener: Listener? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        AnalyticsHelper.sendScreenView(activity, "support_dialog")
        return inflater.inflate(R.layout.fragment_support_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout's root view must itself be a RecyclerView or this cast throws.
        val recyclerView = view as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Throws when the fragment has no arguments, so it should be built through newInstance.
        val itemCount = arguments!!.getInt(ARG_ITEM_COUNT)
        recyclerView.adapter = SupportItemAdapter(itemCount)
    }

    /**
     * The cast throws ClassCastException when the chosen parent or host does not implement
     * Listener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is the listener; otherwise the hosting context is
        mListener = if (parentFragment != null) parentFragment as Listener else context as Listener
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // On each show, the sheet's design_bottom_sheet container is looked up and its behaviour
        // set to STATE_EXPANDED, so it opens at full height rather than peeking.
        dialog.setOnShowListener { shownDialog: DialogInterface ->
            val sheetDialog = shownDialog as BottomSheetDialog
            val bottomSheet =
                sheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            val behaviour = BottomSheetBehavior.from(
                bottomSheet
            )
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDetach() {
        // Cleared so the row click handler's null check skips callbacks once the host is gone.
        mListener = null
        super.onDetach()
    }

    /**
     * Inner so the click handler can reach mListener and dismiss of the enclosing fragment.
     */
    inner class ViewHolder constructor(
        inflater: LayoutInflater,
        parent: ViewGroup?
    ) : RecyclerView.ViewHolder(
        inflater.inflate(
            R.layout.fragment_support_item_list_item,
            parent,
            false
        )
    ) {
        val text: TextView = itemView.findViewById(R.id.text)
        init {
            text.setOnClickListener {
                if (mListener != null) {
                    // adapterPosition is the row's current index, 0 for the call entry and 1 for
                    // cancel, and it is reported before the sheet closes. With no listener, a tap
                    // neither reports nor dismisses.
                    mListener!!.onSupportItemClicked(adapterPosition)
                    dismiss()
                }
            }
        }
    }

    private inner class SupportItemAdapter constructor(private val itemCount: Int) :
        RecyclerView.Adapter<ViewHolder>() {
        /**
         * The adapter's row count is this array's size, so the list always shows these two
         * entries.
         */
        private val items: Array<String>

        init {
            items = arrayOf(getString(R.string.support_call), getString(R.string.support_cancel))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Row 0, the call option, is tinted red.
            if (position == 0) holder.text.setTextColor(resources.getColor(R.color.red_500))
            holder.text.text = items[position]
        }
        override fun getItemCount(): Int = items.size
    }

    interface Listener {
        fun onSupportItemClicked(position: Int)
    }

    companion object {
        private const val ARG_ITEM_COUNT = "item_count"
        /**
         * The count is stored under item_count and read back in onViewCreated.
         */
        fun newInstance(itemCount: Int): SupportDialogFragment {
            val fragment = SupportDialogFragment()
            val args = Bundle()
            args.putInt(ARG_ITEM_COUNT, itemCount)
            fragment.arguments = args
            return fragment
        }
    }
}
