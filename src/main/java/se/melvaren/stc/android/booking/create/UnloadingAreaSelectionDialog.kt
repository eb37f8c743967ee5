/*
 * Loads unloading areas and booking checkpoints from the local database, shows one tinted radio
 * button per area and reports the chosen area together with matching checkpoints through a
 * callback. The current choice is kept in the fragment's arguments bundle under SELECTED_ITEM.
 * onCreateDialog builds the view, preselects the stored area or else the first one, and wires the
 * OK and two cancel controls. Nothing is reported unless onUnloadingAreaSelected is set before the
 * user presses OK.
 */
package se.melvaren.stc.android.booking.create

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import se.melvaren.stc.android.App
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.android.database.entites.TableCheckPointsBooking

class UnloadingAreaSelectionDialog () : DialogFragment() {
    /**
     * Stores the initial choice in arguments. With the no-argument constructor, arguments stay
     * null, so selectedItem reads as empty and the first area is preselected.
     */
    constructor(selectedItem : String) : this() {
        arguments = Bundle().apply { putString(SELECTED_ITEM, selectedItem) }
    }

    /**
     * Falls back to an empty string when arguments or the key are absent, and onCreateDialog
     * treats empty as "no choice yet".
     */
    var selectedItem: String
        get() = arguments?.getString(SELECTED_ITEM) ?: ""
        set(value) { arguments?.putString(SELECTED_ITEM, value) }
    var unloadingAreas: ArrayList<TableBookingUnloadingArea>? = null

    var checkPoints: ArrayList<TableCheckPointsBooking>? = null

    var onUnloadingAreaSelected: ((UnloadingAreaSelection) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view           = LayoutInflater.from(context).inflate(R.layout.layout_unloading_area_dialog, null, false)
        val serviceLocator = ServiceLocator.getInstance(context!!)

        val radioGroup = view.findViewById<RadioGroup>(R.id.rgUnloadingAreas)

        val unloadingAreaDAO = serviceLocator.database!!.unloadingAreaBookingDAO()!!
        val listDB = unloadingAreaDAO.all!!
        // Dropping "pass" here keeps list index i equal to radio child i, which the preselection
        // loop and the OK handler both rely on.
        unloadingAreas = ArrayList(listDB.filter { it.UnloadingAreaID != "pass" })
        val btnCancel = view.findViewById<ImageView>(R.id.ivCross)
        val checkPointsDAO = serviceLocator.database.checkpointsBookingDAO()!!
        val list = checkPointsDAO.all!!
        checkPoints = ArrayList(list)
        radioGroup.removeAllViews()

        for (unloadingArea in unloadingAreas!!) {
            // The "pass" entry gets no radio button
            if(unloadingArea.UnloadingAreaID != "pass") {
                val button = RadioButton(context)
                button.text = unloadingArea.shortDescription

                val rgParams =
                    RadioGroup.LayoutParams(context, null).apply {
                        setMargins(10, 20, 10, 0)
                    }
                button.layoutParams = rgParams

                button.textSize = 16f
                // Color.parseColor throws IllegalArgumentException for a malformed rgbColourCode,
                // so one bad row stops the dialog from being created.
                val color = Color.parseColor(unloadingArea.rgbColourCode)
                // SRC_IN replaces the drawable's colour with the area colour while keeping its
                // shape.
                button.buttonDrawable!!.setColorFilter(color, PorterDuff.Mode.SRC_IN)

                radioGroup.addView(button)
            }
        }
        if( unloadingAreas != null && unloadingAreas!!.isNotEmpty()){
            // Matches by position. For example, if selectedItem is "B" and "B" is the second area,
            // child 1 is checked.
            for (( index, unloadingArea ) in (unloadingAreas!!).withIndex()){
                if(unloadingArea.UnloadingAreaID == selectedItem )
                    (radioGroup.getChildAt(index) as RadioButton).isChecked = true
            }
        }

        // With no stored choice, the first area is checked by default, so OK normally has a
        // selection.
        if( selectedItem.isEmpty() && unloadingAreas != null && unloadingAreas!!.isNotEmpty()){
            (radioGroup.getChildAt(0) as RadioButton).isChecked = true
        }

        val builder = AlertDialog.Builder( context!!, R.style.DialogTheme)
        builder.setView(view)

        val btnOkay = view.findViewById<Button>(R.id.btnOK)
        btnOkay.setOnClickListener {
            // With no areas there are no children, so OK does nothing and the dialog stays open.
            if (radioGroup.childCount != 0 ) {
                val selectedId = radioGroup.checkedRadioButtonId
                // checkedRadioButtonId is -1 when no button is checked, which leads to the toast
                // below.
                if (selectedId != -1) {
                    val radioButton: View = radioGroup.findViewById(selectedId)
                    val idx = radioGroup.indexOfChild(radioButton)
                    if (idx != -1) {
                        val unloadingAreaSelection = UnloadingAreaSelection()
                        unloadingAreaSelection.selectedUnloadingAreas = unloadingAreas!![idx]
                        unloadingAreaSelection.selectedItem = unloadingAreas!![idx].UnloadingAreaID!!

                        // For each checkpoint loaded at creation, the DAO is queried again and
                        // every row with the same checkPointID is added. A checkpoint whose id
                        // matches n rows therefore adds n entries.
                        val checkPointsIDs = ArrayList<TableCheckPointsBooking>()
                        if (checkPoints != null) {
                            for (checkpoint in this.checkPoints!!) {
                                val checkPointsDAO = serviceLocator.database.checkpointsBookingDAO()!!
                                val checkPoints = checkPointsDAO.all!!
                                for (checkPointFromDB in checkPoints) {
                                    if (checkpoint.checkPointID == checkPointFromDB.checkPointID) {
                                        checkPointsIDs.add(checkPointFromDB)
                                    }
                                }
                            }
                        }

                        unloadingAreaSelection.selectedItem = unloadingAreas!![idx].UnloadingAreaID!!
                        unloadingAreaSelection.selectedCheckPoints = checkPointsIDs
                        // The callback runs before selectedItem is stored and the dialog is
                        // dismissed, so the listener sees the selection while the dialog is still
                        // showing.
                        onUnloadingAreaSelected?.invoke(unloadingAreaSelection)
                        selectedItem = unloadingAreas!![idx].UnloadingAreaID!!
                        dialog?.dismiss()
                    }
                } else {
                    Toast.makeText(
                        context!!,
                        R.string.must_select_unloading_area,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        btnCancel.setOnClickListener {
            dialog?.dismiss()
        }

        val btnCancel2 = view.findViewById<Button>(R.id.tvCancel)
        btnCancel2.setOnClickListener {
            dialog?.dismiss()
        }
        return builder.create()
    }

    override fun onDestroy() {
        super.onDestroy()
        // context!! throws if the fragment is no longer attached when onDestroy runs.
        App.getRefWatcher(context!!).watch(this)
    }

    companion object {
        /**
         * Bundle key shared by the constructor and the selectedItem accessors.
         */
        private const val SELECTED_ITEM = "selected_item"
    }
}
