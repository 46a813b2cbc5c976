/*
 * Builds its form in code and keeps the chosen service, date and pickup time as its own state,
 * beside the text inputs. The radio group, the three inputs and both picker dialogs all end in
 * notifyChanged. That method reads the whole form and pushes a fresh snapshot to both listeners,
 * so each listener sees every field, not just the one that changed. validateDelivery sends only
 * the data its caller passes, not the form's state.
 */
package com.qualaro.robin.kotlin.integration.customdelivery

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import app.core.model.Constants
import com.qualaro.robin.kotlin.data.model.request.CustomDeliveryData
import com.qualaro.robin.kotlin.data.model.request.privatedelivery.PrivateDeliveryRequest
import com.qualaro.robin.kotlin.data.viewmodel.CustomDeliveryViewModel
import com.qualaro.robin.network.RawResponseCallback
import com.qualaro.utils.TranslationUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The cart's delivery form: delivery or pickup, the barangay (delivery), a date, the pickup time
 * (pickup), an out-of-stock note and an order instruction. Every change is reported to the
 * listeners as a [CustomDeliveryData] and as a [PrivateDeliveryRequest].
 */
class CustomDeliveryUI : LinearLayout {

    /**
     * These tag the two radio buttons and are the values reported as serviceOption; an empty
     * string means nothing is chosen yet.
     */
    val DELIVERY = "delivery"
    val PICKUP = "pickup"

    /** Receives the form's data after every change. */
    interface CustomDeliveryListener {
        fun onDataChanged(data: CustomDeliveryData)
    }

    /** Receives the form as a private-delivery request after every change. */
    fun interface PrivateDeliveryListener {
        fun onRequestChanged(request: PrivateDeliveryRequest)
    }

    /**
     * Null when the view is inflated from XML; validateDelivery then creates a view model and
     * keeps it.
     */
    private var viewModel: CustomDeliveryViewModel? = null
    private var customDeliveryListener: CustomDeliveryListener? = null
    private var privateDeliveryListener: PrivateDeliveryListener? = null

    private var serviceOption = ""
    private var date = ""
    private var pickupTime = ""

    /**
     * These are created in property initializers that come before init, so they exist when init
     * wires and adds them. The context here is the one passed to the superclass constructor.
     */
    private val serviceGroup = RadioGroup(context)
    private val barangayInput = EditText(context)
    private val dateView = TextView(context)
    private val timeView = TextView(context)
    private val outOfStockInput = EditText(context)
    private val instructionInput = EditText(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, viewModel: CustomDeliveryViewModel) : super(context) {
        this.viewModel = viewModel
    }

    /**
     * Runs before either constructor's body, so viewModel is still null here even when the second
     * constructor is used.
     */
    init {
        orientation = VERTICAL
        val padding = dp(12)
        setPadding(padding, padding, padding, padding)

        serviceGroup.orientation = HORIZONTAL
        serviceGroup.addView(RadioButton(context).apply { text = "Delivery"; tag = DELIVERY })
        serviceGroup.addView(RadioButton(context).apply { text = "Pickup"; tag = PICKUP })
        // An unchecked group, or a button without a String tag, gives an empty option, and an
        // empty option hides both service-specific fields.
        serviceGroup.setOnCheckedChangeListener { group, checkedId ->
            serviceOption = group.findViewById<RadioButton>(checkedId)?.tag as? String ?: ""
            showFieldsFor(serviceOption)
            notifyChanged()
        }

        barangayInput.hint = "Barangay"
        dateView.hint = "Choose a date"
        dateView.setOnClickListener { pickDate() }
        timeView.hint = "Choose a pickup time"
        timeView.setOnClickListener { pickTime() }
        outOfStockInput.hint = "In case an item is out of stock"
        instructionInput.hint = "Order instructions"
        instructionInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE

        // The date and time views are not text inputs; their dialogs call notifyChanged
        // themselves.
        for (input in listOf(barangayInput, outOfStockInput, instructionInput)) {
            input.doAfterTextChanged { notifyChanged() }
        }
        for (view in listOf(barangayInput, dateView, timeView, outOfStockInput, instructionInput)) {
            view.setPadding(dp(4), dp(10), dp(4), dp(10))
            Constants.TYPEFACE_DEFAULT?.let { view.typeface = it }
        }

        addView(serviceGroup)
        addView(barangayInput)
        addView(dateView)
        addView(timeView)
        addView(outOfStockInput)
        addView(instructionInput)
        // Nothing is chosen at start, so the barangay and time fields stay hidden until a radio
        // button is checked.
        showFieldsFor("")
    }

    fun setCustomDeliveryListener(listener: CustomDeliveryListener) {
        customDeliveryListener = listener
    }

    fun setPrivateDeliveryListener(listener: PrivateDeliveryListener) {
        privateDeliveryListener = listener
    }

    /** Asks the server whether the chosen service, barangay, date and time can be served. */
    fun validateDelivery(data: CustomDeliveryData, callback: RawResponseCallback) {
        // The body carries Constants.APP_ID plus the caller's data, and the answer reaches the
        // callback unparsed.
        val body = JSONObject()
            .put("appId", Constants.APP_ID)
            .put("serviceOption", data.serviceOption)
            .put("barangay", data.selectedBarangay)
            .put("date", data.date)
            .put("pickupTime", data.pickuptime)
        (viewModel ?: CustomDeliveryViewModel(context).also { viewModel = it })
            .validateDelivery(body, callback)
    }

    /** The barangay belongs to delivery, the pickup time to pickup. */
    private fun showFieldsFor(option: String) {
        barangayInput.visibility = if (option == DELIVERY) VISIBLE else GONE
        timeView.visibility = if (option == PICKUP) VISIBLE else GONE
    }

    private fun pickDate() {
        val today = Calendar.getInstance()
        // DatePicker months are zero-based, the same as Calendar.set, so month passes straight
        // through. The chosen Calendar keeps the current time of day, which the format then drops.
        val dialog = DatePickerDialog(context, { _, year, month, day ->
            val chosen = Calendar.getInstance().apply { set(year, month, day) }
            // Locale.US keeps Western digits whatever the device language: a four-digit year, then
            // a two-digit month and day, joined by slashes.
            date = SimpleDateFormat("yyyy/MM/dd", Locale.US).format(chosen.time)
            dateView.text = date
            notifyChanged()
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        dialog.datePicker.minDate = today.timeInMillis
        dialog.show()
    }

    private fun pickTime() {
        val now = Calendar.getInstance()
        // The last argument selects a 24-hour clock, so 9 h 5 min becomes "09:05" and afternoon
        // hours run up to 23.
        TimePickerDialog(context, { _, hour, minute ->
            pickupTime = String.format(Locale.US, "%02d:%02d", hour, minute)
            timeView.text = pickupTime
            notifyChanged()
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show()
    }

    private fun notifyChanged() {
        // A barangay typed before switching to pickup stays in the input but is reported as empty,
        // and the same holds for the pickup time under delivery.
        val barangay = if (serviceOption == DELIVERY) barangayInput.text.toString().trim() else ""
        val time = if (serviceOption == PICKUP) pickupTime else ""
        val instruction = instructionInput.text.toString().trim()
        customDeliveryListener?.onDataChanged(
            CustomDeliveryData(
                serviceOption = serviceOption,
                selectedBarangay = barangay,
                date = date,
                pickuptime = time,
                outOfStockNote = outOfStockInput.text.toString().trim(),
                orderInstruction = instruction
            )
        )
        // Date and time are joined with a space, and trim drops that space when either is empty.
        // Delivery with date D gives "D"; pickup with time "09:05" and no date gives "09:05".
        privateDeliveryListener?.onRequestChanged(
            PrivateDeliveryRequest(
                isOptionSelected = serviceOption.isNotEmpty(),
                selectedSlotDate = "$date $time".trim(),
                note = instruction,
                locale = TranslationUtils.getLanguageCode()
            )
        )
    }

    /**
     * Converts dp to pixels and cuts off the fraction: 12 dp at density 1.33 gives 15 px.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    ).toInt()
}
