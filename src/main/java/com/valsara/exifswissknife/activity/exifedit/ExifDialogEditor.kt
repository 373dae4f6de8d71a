/*
 * Builds and shows a dialog that edits a single metadata tag. showEditor looks up the tag, then
 * picks an input widget from the tag's count code. Each add* method inflates a layout, prefills it
 * from the original value, attaches a listener, then calls setContentView and show on a
 * TagEditSession. All listeners and watchers share one piece of state: the session's currentValue,
 * which they overwrite on each change with the tag's text form, such as a colon-separated date or
 * a degrees/minutes/seconds string. On OK the session validates that value through
 * TagValueValidator and passes it, or null when unchanged, to the caller's callback.
 */
package com.valsara.exifswissknife.activity.exifedit

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast
import app.exiftool.MetadataTags
import app.exiftool.MetadataValueTable
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valsara.exifswissknife.R
import com.valsara.exifswissknife.activity.widget.EditableTextWatcher
import com.valsara.numberpicker.NumberPicker
import com.panaustikx.smartalert.SmartAlertDialog
import com.panaustikx.smartalert.SmartAlertType
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.absoluteValue

/**
 * Utility class used with [SmartAlertDialog] dialog
 * providing UI to edit one metadata tag. Everything that needs input widgets
 * are here.
 */
object ExifDialogEditor
{

    /**
     * Shows content of tag as UI based on its type.
     *
     * @param context Activity context
     * @param tagKey Tag to edit
     * @param originalValue Original tag's value to be edited
     * @param onDialogClose Handler to be called when dialog is closed: with the new value when accepted
     * (null when the value did not change), with null when cancelled or with an empty "" string when the tag is cleared.
     * @throws IllegalArgumentException Tag type is invalid or unknown, tag is not editable or its values are not found
     */
    fun showEditor(context: Context, tagKey: String, originalValue: String?,
                   onDialogClose: (result: String?) -> Unit)
    {
        // An unknown key ends the edit quietly: the callback receives null, as for a cancel, and
        // no dialog is built.
        val tagLookup = MetadataTags.tags[tagKey]
        if (tagLookup == null)
        {
            // this should never happened due flow and restrictions
            Log.e("BUG? ExifDialogEditor", "$tagKey not found!")
            onDialogClose(null) //cannot modify what does not exists
            return
        }

        // Only writable tags get past this point; a read-only tag is treated as a caller error and
        // thrown rather than shown.
        if (!tagLookup.isWritable) //sanity check
        {
            throw IllegalArgumentException("BUG: Tag $tagKey is not editable")
        }

        // The session is built before the branch, so every editor shares the same OK, Cancel and
        // Clear buttons. Its constructor looks the tag up again for the description text.
        val session = TagEditSession(context, tagKey, originalValue, onDialogClose)

        // Pick the editor by the tag's type code
        when (tagLookup.count)
        {
            // Count 0 and any unlisted count throw, and the session built above is never shown.
            0 -> throw IllegalArgumentException("IGNORED type of $tagKey is invalid")

            // Several codes share one editor. The integer and decimal branches differ only in the
            // bit width and signedness passed on, which set the range their watchers check.
            4,
            5,
            20 -> addPlainTextField(session, originalValue)

            1 -> addDatePicker(session, originalValue)
            2 -> addTimePicker(session, originalValue)
            3 -> addDateTimePicker(session, originalValue)

            // Code 6 gets an unsigned 8-bit check (0..255) and code 7 a signed one (-128..127), as
            // enforced in IntegerTextWatcher.
            6 -> addIntegerField(session, originalValue, 8, false)
            7 -> addIntegerField(session, originalValue, 8, true)
            8 -> addIntegerField(session, originalValue, 16, false)
            9 -> addIntegerField(session, originalValue, 16, true)
            10,
            12 -> addIntegerField(session, originalValue, 32, false)
            11 -> addIntegerField(session, originalValue, 32, true)

            // Code 13 gets a signed 32-bit decimal check and code 16 an unsigned one; the 64-bit
            // branches apply no magnitude limit.
            13 -> addDecimalField(session, originalValue, 32, true)
            14,
            15,
            17,
            19 -> addDecimalField(session, originalValue, 64, true)

            16 -> addDecimalField(session, originalValue, 32, false)
            18 -> addDecimalField(session, originalValue, 64, false)

            // Latitude versus longitude is decided by a case-insensitive search for "Latitude" in
            // the key, so any other key with this code gets the longitude range below 180.
            21 -> addGpsField(session, originalValue, tagKey.contains("Latitude", true))

            -1 ->
            {
                // For count -1 the choices come from MetadataValueTable as string resource ids; a
                // tag without an entry throws instead of showing an empty list.
                val values = MetadataValueTable.valuesByTag[tagKey]
                        ?: throw IllegalArgumentException(
                                "Multiple values of $tagKey not found")
                addRadioGroup(session, values)
            }

            else ->
            {
                throw IllegalArgumentException("Unknown exif type for $tagKey")
            }
        }
    }

    // Owns the dialog and its three buttons for one edit, and carries currentValue between the
    // widget listeners and the OK handler.
    private class TagEditSession(
            val context: Context,
            private val tagKey: String,
            val originalValue: String?,
            val onDialogClose: (result: String?) -> Unit)
    {
        /**
         * Holds the latest text form of the edit, written by whichever listener the editor
         * attached. It stays null until the user changes something, because every editor prefills
         * its widgets before attaching its listener. Accepting without any change therefore
         * reports null, even when pickers were prefilled from the current clock.
         */
        var currentValue: String? = null

        /**
         * Kept as a field because showWarning cancels this editor dialog from the warning's Yes
         * button.
         */
        private val dialog: SmartAlertDialog = SmartAlertDialog(context, SmartAlertType.Normal, false, false, true)

        init
        {
            // The !! relies on showEditor having already found the key in MetadataTags.tags; the
            // tag's format text becomes the dialog description.
            dialog.setDescriptionText(MetadataTags.tags[tagKey]!!.format)
            dialog.setPositiveButton(context.getString(R.string.okButton))
            {
                // A value that fails validation is not delivered from here; the warning dialog
                // decides whether it is sent anyway.
                if (!isValueValid())
                {
                    showWarning()
                    false
                }
                else
                {
                    // Returning the same text as the original counts as no change and is reported
                    // as null, so the caller can tell "unchanged" apart from "cleared" ("").
                    onDialogClose(if (currentValue == originalValue) null else currentValue)
                    true
                }
            }
            dialog.setCancelButton(context.getString(R.string.cancelButton))
            {
                onDialogClose(null)
                true
            }
            dialog.setNeutralButton(context.getString(R.string.clearTagButton))
            {
                onDialogClose("")
                true
            }
        }

        fun setContentView(view: View)
        {
            dialog.setCustomView(view)
        }

        fun show()
        {
            dialog.show()
        }

        /**
         * A null currentValue, meaning nothing was edited, is accepted without calling the
         * validator.
         */
        private fun isValueValid(): Boolean
        {
            val current = currentValue ?: return true // TODO: what about empty string?
            return TagValueValidator.INSTANCE.isValidTagValue(context, tagKey, current)
        }

        /**
         * Builds a new warning dialog each time validation fails on OK.
         */
        private fun showWarning()
        {
            val warning = SmartAlertDialog(context, SmartAlertType.Warning, false, false, true).apply {
                setTitle(context.getString(R.string.IllegalValueTitle))
                setMessage(context.getString(R.string.IllegalValueMessage))
                setPositiveButton(context.getString(R.string.yesButton))
                {
                    // return edited value
                    onDialogClose(if (currentValue == originalValue) null else currentValue)
                    // Besides delivering the value under the same unchanged-means-null rule, Yes
                    // cancels the editor dialog held by the session. No has no handler attached
                    // here.
                    dialog.cancel()
                    true
                }
                setNegativeButton(context.getString(R.string.noButton))
            }
            warning.show()
        }
    }

    /**
     * Converts decimal degrees to the degrees/minutes/seconds form.
     *
     * Seconds are always written with two digits after the decimal point.
     *
     * @param value Double based decimal degrees to be converted
     * @return Converted value as string.
     */
    private fun toDegreesMinutesSeconds(value: Double): String
    {
        // Split into whole degrees, whole minutes and the remaining seconds
        val d = value.toInt()
        // toInt truncates, so the fractional degrees become minutes and their fraction becomes
        // seconds. Example 12.51: d = 12, temp ≈ 30.6, m = 30, temp ≈ 36.0, giving 12 deg 30'
        // 36.00". Only non-negative input reaches this from GpsTextWatcher.
        var temp = (value - d) * 60
        val m = temp.toInt()
        temp = (temp - m) * 60

        // Locale.ROOT keeps the decimal separator a dot whatever the device language.
        val s = String.format(Locale.ROOT, "%.2f", temp)

        return "$d deg $m' $s\""
    }

    @SuppressLint("InflateParams")
    private fun addDatePicker(session: TagEditSession, originalValue: String?)
    {
        val context = session.context

        val inflater = LayoutInflater.from(context)
        // Inflated without a parent because the dialog receives it through setCustomView. The same
        // layout serves the date, time and date-time editors, with unused sections hidden.
        val view = inflater.inflate(R.layout.exif_date_time_item, null, false) as ViewGroup

        // The date-only editor hides the time section of the shared layout.
        view.findViewById<View>(R.id.timeLayout).visibility = View.GONE

        val yearPicker = view.findViewById<NumberPicker>(R.id.year)
        val monthPicker = view.findViewById<NumberPicker>(R.id.month)
        // The month picker shows names, but its value is a zero-based index, matching
        // Calendar.MONTH.
        monthPicker.setDisplayedValues(context.resources.getStringArray(R.array.Months))
        val dayPicker = view.findViewById<NumberPicker>(R.id.day)

        if (originalValue != null)
        {
            // Only group 1 of datePattern is used; it must split on ':' into year, month and day.
            val datePart = TagValueValidator.datePattern.matcher(originalValue)

            // A non-matching original only shows a toast and skips prefilling; the editor still
            // opens.
            if (!datePart.matches())
            {
                Toast.makeText(context, context.getString(R.string.unexpectedDateTime),
                        Toast.LENGTH_LONG).apply {
                    show()
                }
            }
            else // we can continue but we may assume correct format
            {
                val parts = datePart.group(1)!!.split(":")
                // A match whose group does not have exactly three parts throws out of showEditor.
                if (parts.size != 3) throw IllegalArgumentException(context.getString(R.string.invalidDate))
                yearPicker.setPickerValue(parts[0].toInt())
                monthPicker.setPickerValue(parts[1].toInt() - 1) // Java month is zero based
                dayPicker.setPickerValue(parts[2].toInt())
            }
        }
        else // Initial datePicker
        {
            // With no original value the pickers start at today's date, but currentValue is not
            // set until a picker changes.
            val cal = Calendar.getInstance()
            yearPicker.setPickerValue(cal.get(Calendar.YEAR))
            monthPicker.setPickerValue(cal.get(Calendar.MONTH))
            dayPicker.setPickerValue(cal.get(Calendar.DAY_OF_MONTH))
        }

        // Two-digit zero padding, so month index 0 becomes "01" and day 7 becomes "07".
        val df = DecimalFormat("00")

        // One listener serves all three pickers and rebuilds the whole date from every picker, not
        // only from the one that changed.
        val changeListener = DatePickerListener(session, yearPicker, df,
                monthPicker, dayPicker)
        yearPicker.setOnValueChangedListener(changeListener)
        monthPicker.setOnValueChangedListener(changeListener)
        dayPicker.setOnValueChangedListener(changeListener)

        session.setContentView(view)
        session.show()
    }

    // Writes year:MM:DD into the session on each change. The year is not padded, and the month
    // adds 1 back to the zero-based picker index.
    private class DatePickerListener(
            private val session: TagEditSession,
            private val yearPicker: NumberPicker,
            private val format: DecimalFormat,
            private val monthPicker: NumberPicker,
            private val dayPicker: NumberPicker) : NumberPicker.OnValueChangedListener
    {
        override fun onValueChanged(picker: NumberPicker, oldVal: Int, newVal: Int)
        {
            val value = yearPicker.getPickerValue().toString() + ":" +
            format.format((monthPicker.getPickerValue() + 1)) + ":" +
                    format.format(dayPicker.getPickerValue())
            session.currentValue = value
        }
    }

    @SuppressLint("InflateParams")
    private fun addDateTimePicker(session: TagEditSession, originalValue: String?)
    {
        val context = session.context
        val inflater = LayoutInflater.from(context)

        val view = inflater.inflate(R.layout.exif_date_time_item, null, false) as ViewGroup

        val yearPicker = view.findViewById<NumberPicker>(R.id.year)
        val monthPicker = view.findViewById<NumberPicker>(R.id.month)
        monthPicker.setDisplayedValues(context.resources.getStringArray(R.array.Months))
        val dayPicker = view.findViewById<NumberPicker>(R.id.day)
        val hourPicker = view.findViewById<NumberPicker>(R.id.hour)
        val minutePicker = view.findViewById<NumberPicker>(R.id.minute)
        val secondPicker = view.findViewById<NumberPicker>(R.id.second)
        val ampmPicker: NumberPicker?
        ampmPicker = if (context.resources.getBoolean(R.bool.isAMPM)) view.findViewById(R.id.ampm) else null
        ampmPicker?.setDisplayedValues(context.resources.getStringArray(R.array.AMPM))

        if (originalValue != null)
        {
            // Group 1 of dateTimePattern holds the date and group 2 the time; each is split on ':'
            // and must have exactly three parts.
            val dateTime = TagValueValidator.dateTimePattern.matcher(originalValue)

            if (!dateTime.matches())
            {
                Toast.makeText(context, context.getString(R.string.unexpectedDateTime),
                        Toast.LENGTH_LONG).apply {
                    show()
                }
            }
            else
            {
                var parts = dateTime.group(1)!!.split(":")
                if (parts.size != 3) throw IllegalArgumentException(context.getString(R.string.invalidDate))

                yearPicker.setPickerValue(parts[0].toInt())
                monthPicker.setPickerValue(parts[1].toInt() - 1) // Java month is zero based
                dayPicker.setPickerValue(parts[2].toInt())

                parts = dateTime.group(2)!!.split(":")
                if (parts.size != 3) throw IllegalArgumentException(context.getString(R.string.invalidTime))
                var hour = parts[0].toInt()

                // In 12-hour mode the hour is split: 15 becomes PM with hour picker 3, 12 becomes
                // PM with 0, and 0..11 stay AM unchanged.
                if (ampmPicker != null)
                {
                    if (hour < 12)
                    {
                        ampmPicker.setPickerValue(0) //AM
                    }
                    else
                    {
                        ampmPicker.setPickerValue(1) // PM
                        hour -= 12
                    }
                }

                hourPicker.setPickerValue(hour)
                minutePicker.setPickerValue(parts[1].toInt())
                secondPicker.setPickerValue(parts[2].toInt())
            }
        }
        else
        {
            val cal = Calendar.getInstance()

            yearPicker.setPickerValue(cal.get(Calendar.YEAR))
            monthPicker.setPickerValue(cal.get(Calendar.MONTH))
            dayPicker.setPickerValue(cal.get(Calendar.DAY_OF_MONTH))

            // The current clock is split into AM/PM the same way as a parsed original.
            var hour = cal.get(Calendar.HOUR_OF_DAY)
            if (ampmPicker != null)
            {
                if (hour < 12)
                {
                    ampmPicker.setPickerValue(0)
                }
                else
                {
                    ampmPicker.setPickerValue(1)
                    hour -= 12
                }
            }

            hourPicker.setPickerValue(hour)
            minutePicker.setPickerValue(cal.get(Calendar.MINUTE))
            secondPicker.setPickerValue(cal.get(Calendar.SECOND))
        }

        val df = DecimalFormat("00")
        // All the pickers share this listener, so any change rewrites the whole date-time value.
        val changeListener = DateTimePickerListener(yearPicker, df, monthPicker, dayPicker,
                ampmPicker, hourPicker, minutePicker, secondPicker, session)
        yearPicker.setOnValueChangedListener(changeListener)
        monthPicker.setOnValueChangedListener(changeListener)
        dayPicker.setOnValueChangedListener(changeListener)
        hourPicker.setOnValueChangedListener(changeListener)
        minutePicker.setOnValueChangedListener(changeListener)
        secondPicker.setOnValueChangedListener(changeListener)
        ampmPicker?.setOnValueChangedListener(changeListener)

        session.setContentView(view)
        session.show()
    }

    // Produces the date and time separated by one space, reversing the 12-hour split: PM adds 12
    // back, so PM with 3 gives "15" and PM with 0 gives "12".
    private class DateTimePickerListener(
            private val yearPicker: NumberPicker,
            private val format: DecimalFormat,
            private val monthPicker: NumberPicker,
            private val dayPicker: NumberPicker,
            private val ampmPicker: NumberPicker?,
            private val hourPicker: NumberPicker,
            private val minutePicker: NumberPicker,
            private val secondPicker: NumberPicker,
            private val session: TagEditSession) : NumberPicker.OnValueChangedListener
    {
        override fun onValueChanged(picker: NumberPicker, oldVal: Int, newVal: Int)
        {
            val datePart = (yearPicker.getPickerValue().toString() + ":" +
                    (format.format((monthPicker.getPickerValue() + 1)) + ":" +
                            format.format(dayPicker.getPickerValue())))

            val hourVal = if (ampmPicker != null && ampmPicker.getPickerValue() != 0)
            {
                // PM
                hourPicker.getPickerValue() + 12
            }
            else
            {
                // 24hr or AM
                hourPicker.getPickerValue()
            }

            val timePart = (format.format(hourVal) + ":" +
                    (format.format(minutePicker.getPickerValue()) + ":" +
                            format.format(secondPicker.getPickerValue())))

            session.currentValue = datePart + " " + timePart
        }
    }

    /**
     * Adds UI to edit GPS tag. Method assumes that tag editor is only called for Lat and Lng tags and
     * thus does not need to check correct tag for editor.
     *
     * @param session Session to work with
     * @param originalValue Original exif's internal format of value
     * @param latitude True when the tag is a latitude, false for a longitude
     */
    @SuppressLint("InflateParams")
    private fun addGpsField(session: TagEditSession, originalValue: String?, latitude: Boolean)
    {
        val context = session.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.exif_gps_item, null, false) as
                ViewGroup

        val layout = view.findViewById<TextInputLayout>(R.id.tagLayout)
        val textView = view.findViewById<TextInputEditText>(R.id.tagValue)

        // Holds a Float despite the name. It stays 0.0 when there is no original, when the pattern
        // does not match, or when a part will not parse.
        var doubleValue = 0.0F

        if (originalValue != null)
        {
            val gpsValue = TagValueValidator.gpsPattern.matcher(originalValue)

            if (gpsValue.matches())
            {
                // Groups 1 to 3 of gpsPattern are degrees, minutes and seconds; degrees and
                // minutes must parse as Int and seconds as Float.
                val deg = gpsValue.group(1)!!
                val min = gpsValue.group(2)!!
                val sec = gpsValue.group(3)!!

                try
                {
                    // Example: 12, 30 and 36.0 give 12 + 0.5 + 0.01 = 12.51, which is shown to the
                    // user as decimal degrees.
                    doubleValue = (deg.toInt() + min.toInt() / 60.0f + sec.toFloat() / 3600.0f)
                }
                catch (e: NumberFormatException)
                {
                    // Unparsable numbers leave the value at zero
                }
            }
        }

        // The text is set before the watcher is attached, so prefilling does not write
        // currentValue; conversion back to degrees/minutes/seconds happens only when the user
        // types.
        textView.setText(doubleValue.toString())
        // Use generic floating number as X.Y form
        textView.addTextChangedListener(GpsTextWatcher(session, layout, context, latitude))
        session.setContentView(view)
        session.show()
    }

    @SuppressLint("InflateParams")
    private fun addIntegerField(
            session: TagEditSession,
            originalValue: String?,
            sizeInBits: Int,
            signed: Boolean)
    {
        val context = session.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.exif_simple_item, null,
                false) as ViewGroup

        val layout = view.findViewById<TextInputLayout>(R.id.tagLayout)
        val textView = view.findViewById<TextInputEditText>(R.id.tagText)

        // Stays empty when the original is null or does not match textPattern, which also leaves
        // the field blank.
        var suffix = ""
        if (originalValue != null)
        {
            val integerNumber = TagValueValidator.textPattern.matcher(originalValue)

            if (integerNumber.matches())
            {
                // Group 1 is the editable number; group 2, if present, is kept as a fixed suffix
                // shown by the layout and appended to every stored value.
                textView.setText(integerNumber.group(1))
                suffix = integerNumber.group(2) ?: ""
            }
        }

        layout.suffixText = suffix

        // The keyboard type only limits what can be typed; range checks live in
        // IntegerTextWatcher.
        val inputType: Int = (InputType.TYPE_CLASS_NUMBER) or
                (if (signed) InputType.TYPE_NUMBER_FLAG_SIGNED else 0)

        textView.inputType = inputType
        // Attached after setText so the prefilled number does not count as an edit.
        textView.addTextChangedListener(IntegerTextWatcher(
                session, suffix, signed, context, sizeInBits, layout))

        session.setContentView(view)
        session.show()
    }

    // Checks typed integers against the bit width and signedness chosen in showEditor and shows
    // the reason as the layout's error. currentValue is updated even when the text is invalid,
    // leaving the final decision to TagValueValidator on OK.
    private class IntegerTextWatcher(
            private val session: TagEditSession,
            private val suffix: String,
            private val signed: Boolean,
            private val context: Context,
            private val size: Int,
            private val layout: TextInputLayout) : EditableTextWatcher()
    {
        /**
         * Stores the entered value and shows an error when it does not fit the tag's type
         */
        override fun afterTextChanged(editable: Editable?)
        {
            val valueString = editable?.toString() ?: ""

            // Modify given value with constant suffix
            session.currentValue = (valueString + suffix)

            // The value was stored before this check, so invalid text still reaches the session.
            try
            {
                // Text outside the Long range, including empty text, throws NumberFormatException
                // and is reported as notInteger.
                val parsedValue: Long = valueString.toLong()

                // Negative numbers in unsigned fields are rejected before the width check, so "-1"
                // reports valPositive rather than valTooLarge.
                if (!signed && parsedValue < 0)
                {
                    throw IllegalArgumentException(context.getString(R.string.valPositive))
                }

                when (size)
                {
                    // Example: unsigned 8-bit accepts 255 but rejects 300 with valTooLarge; signed
                    // accepts -128..127.
                    8 ->
                    {
                        //BYTE
                        if (parsedValue !in if (signed) -128..127 else 0..255)
                        {
                            throw IllegalArgumentException(context.getString(R.string.valTooLarge))
                        }
                    }
                    16 ->
                    {
                        // SHORT
                        if (parsedValue !in if (signed) -32768..32767 else 0..65535)
                        {
                            throw IllegalArgumentException(context.getString(R.string.valTooLarge))
                        }
                    }
                    // The unsigned 32-bit limit 0xFFFFFFFF exceeds Int, which is why the text is
                    // parsed as Long.
                    32 ->
                    {
                        // INTEGER
                        if (parsedValue !in if (signed) Int.MIN_VALUE.toLong()..Int.MAX_VALUE else 0L..0xFFFFFFFFL)
                        {
                            throw IllegalArgumentException(context.getString(R.string.valTooLarge))
                        }
                    }
                    else ->
                    {
                        // this could never happened
                        throw IllegalStateException("BUG: Invalid size: $size")
                    }
                }

                // Clears any earlier error once the text passes every check.
                layout.error = null
            }
            catch (e: NumberFormatException)
            {
                layout.error = context.getString(R.string.notInteger)
            }
            catch (e: IllegalArgumentException)
            {
                // The valPositive and valTooLarge messages reach the error text through the
                // exception message.
                layout.error = e.message
            }
        }
    }

    // Stores plain text exactly as typed, with no checks. An emptied field stores "", which OK
    // passes on just like Clear unless the original was also "".
    private class PlainTextWatcher(private val session: TagEditSession) : EditableTextWatcher()
    {
        override fun afterTextChanged(editable: Editable?)
        {
            session.currentValue = editable?.toString() ?: ""
        }
    }

    @SuppressLint("InflateParams")
    private fun addPlainTextField(session: TagEditSession, stringValue: String?)
    {
        val context = session.context

        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.exif_simple_item, null, false) as ViewGroup
        val edit = view.findViewById<TextInputEditText>(R.id.tagText)
        // A null original leaves the field empty; setText comes before the watcher so prefilling
        // is not an edit.
        edit.setText(stringValue)
        edit.addTextChangedListener(PlainTextWatcher(session))

        session.setContentView(view)
        session.show()
    }

    @SuppressLint("InflateParams")
    private fun addDecimalField(
            session: TagEditSession,
            originalValue: String?,
            sizeInBits: Int,
            signed: Boolean)
    {
        val context = session.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.exif_simple_item, null, false) as
                ViewGroup

        val textView = view.findViewById<TextInputEditText>(R.id.tagText)
        val layout = view.findViewById<TextInputLayout>(R.id.tagLayout)

        var suffix = ""
        if (originalValue != null)
        {
            // Same split as the integer editor: group 1 is edited and group 2 becomes a fixed
            // suffix.
            val decimalNumber = TagValueValidator.textPattern.matcher(originalValue)

            if (decimalNumber.matches())
            {
                textView.setText(decimalNumber.group(1))
                suffix = decimalNumber.group(2) ?: ""
            }
        }

        layout.suffixText = suffix

        // The decimal flag is always set; only the signed flag depends on the tag.
        val inputType: Int = (InputType.TYPE_CLASS_NUMBER) or
                InputType.TYPE_NUMBER_FLAG_DECIMAL or
                (if (signed) InputType.TYPE_NUMBER_FLAG_SIGNED else 0)


        textView.inputType = inputType
        textView.addTextChangedListener(DecimalTextWatcher(session, suffix, layout,
                signed, context, sizeInBits))

        session.setContentView(view)
        session.show()
    }

    // Accepts either text matching rationalPattern, which returns early without further checks, or
    // a number that parses as Double. The size decides whether a float magnitude limit applies.
    private class DecimalTextWatcher(
            private val session: TagEditSession,
            private val suffix: String,
            private val layout: TextInputLayout,
            private val signed: Boolean,
            private val context: Context,
            val size: Int
    ) : EditableTextWatcher()
    {
        override fun afterTextChanged(editable: Editable?)
        {
            val valueString = editable?.toString() ?: ""

            session.currentValue = (valueString + suffix)

            // The error is cleared first, so each change starts clean, including the early return
            // for rational text.
            layout.error = null

            if (TagValueValidator.rationalPattern.matcher(valueString).matches()) return

            try
            {
                val doubleValue = valueString.toDouble()

                // Written as !(x >= 0) so that NaN, which Double parsing accepts, is rejected as
                // not positive along with negatives.
                if (!signed && !(doubleValue >= 0))
                {
                    throw IllegalArgumentException(context.getString(R.string.valPositive))
                }

                when (size)
                {
                    // The negated comparison below also rejects NaN and infinity; any magnitude at
                    // or above Float.MAX_VALUE reports valTooLarge.
                    32 ->
                    {
                        // 32-bit values must fit a float
                        if (!(doubleValue.absoluteValue < Float.MAX_VALUE))
                        {
                            throw IllegalArgumentException(context.getString(R.string.valTooLarge))
                        }
                    }
                    64 ->
                    {
                        // 64-bit values: any parsed double fits
                    }
                    else ->
                    {
                        //this should never happen
                        throw IllegalStateException("BUG: Invalid size: $size")
                    }
                }
            }
            catch (e: NumberFormatException)
            {
                // Text that neither matches rationalPattern nor parses as a Double, including
                // empty text, shows notRational.
                layout.error = context.getString(R.string.notRational)
            }
            catch (e: IllegalArgumentException)
            {
                layout.error = e.message
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun addTimePicker(session: TagEditSession, originalValue: String?)
    {
        val context = session.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.exif_date_time_item, null,
                false) as ViewGroup

        // The time-only editor hides the date section of the shared layout.
        view.findViewById<View>(R.id.dateLayout).visibility = View.GONE

        val hourPicker = view.findViewById<NumberPicker>(R.id.hour)
        val minutePicker = view.findViewById<NumberPicker>(R.id.minute)
        val secondPicker = view.findViewById<NumberPicker>(R.id.second)
        val ampmPicker = if (context.resources.getBoolean(R.bool.isAMPM))
        {
            view.findViewById<NumberPicker>(R.id.ampm)
        } else null
        ampmPicker?.setDisplayedValues(context.resources.getStringArray(R.array.AMPM))

        if (originalValue != null)
        {
            // Group 1 of timePattern must split into exactly three parts, or showEditor throws.
            val timePart = TagValueValidator.timePattern.matcher(originalValue)
            if (!timePart.matches())
            {
                Toast.makeText(context, context.getString(R.string.unexpectedDateTime),
                        Toast.LENGTH_LONG).apply {
                    show()
                }
            }
            else
            {
                val parts = timePart.group(1)!!.split(":")
                if (parts.size != 3) throw IllegalArgumentException(context.getString(R.string.invalidTime))
                var hour = parts[0].toInt()

                // Same 12-hour split as the date-time editor: hours from 12 become PM with 12
                // subtracted.
                if (ampmPicker != null)
                {
                    if (hour < 12)
                    {
                        ampmPicker.setPickerValue(0)
                    }
                    else
                    {
                        ampmPicker.setPickerValue(1)
                        hour -= 12
                    }
                }

                hourPicker.setPickerValue(hour)
                minutePicker.setPickerValue(parts[1].toInt())
                secondPicker.setPickerValue(parts[2].toInt())
            }
        }
        else
        {
            val cal = Calendar.getInstance()
            var hour = cal.get(Calendar.HOUR_OF_DAY)

            if (ampmPicker != null)
            {
                if (hour < 12)
                {
                    ampmPicker.setPickerValue(0)
                }
                else
                {
                    ampmPicker.setPickerValue(1)
                    hour -= 12
                }
            }

            hourPicker.setPickerValue(hour)
            minutePicker.setPickerValue(cal.get(Calendar.MINUTE))
            secondPicker.setPickerValue(cal.get(Calendar.SECOND))
        }

        val df = DecimalFormat("00")
        // Shares one listener across the time pickers; the result has no date part.
        val changeListener = TimePickerListener(ampmPicker, hourPicker, session, df,
                minutePicker, secondPicker)
        hourPicker.setOnValueChangedListener(changeListener)
        minutePicker.setOnValueChangedListener(changeListener)
        secondPicker.setOnValueChangedListener(changeListener)
        ampmPicker?.setOnValueChangedListener(changeListener)

        session.setContentView(view)
        session.show()
    }

    // Writes HH:MM:SS, each part two digits, converting PM back to 24-hour time by adding 12.
    private class TimePickerListener(
            private val ampmPicker: NumberPicker?,
            private val hourPicker: NumberPicker,
            private val session: TagEditSession,
            private val format: DecimalFormat,
            private val minutePicker: NumberPicker,
            private val secondPicker: NumberPicker) : NumberPicker.OnValueChangedListener
    {
        override fun onValueChanged(picker: NumberPicker, oldVal: Int, newVal: Int)
        {
            val hourVal = if (ampmPicker != null && ampmPicker.getPickerValue() != 0)
            {
                // PM
                hourPicker.getPickerValue() + 12
            }
            else
            {
                // 24hr or AM
                hourPicker.getPickerValue()
            }
            session.currentValue = (format.format(hourVal) + ":" +
                    (format.format(minutePicker.getPickerValue()) + ":" +
                            format.format(secondPicker.getPickerValue())))
        }
    }

    // Accepts non-negative decimal degrees below 90 for latitude or below 180 for longitude. The
    // raw text is stored first and replaced with the degrees/minutes/seconds form only when every
    // check passes. An invalid entry therefore leaves the typed text in the session for validation
    // on OK.
    private class GpsTextWatcher(
            private val session: TagEditSession,
            private val layout: TextInputLayout,
            private val context: Context,
            private val latitude: Boolean) : EditableTextWatcher()
    {
        override fun afterTextChanged(editable: Editable?)
        {
            val valueString = editable?.toString() ?: ""
            session.currentValue = valueString
            layout.error = null

            try
            {
                val doubleValue = valueString.toDouble()

                // The negated comparison also rejects NaN; 90 and 180 themselves fail the strict
                // upper checks.
                if (!(doubleValue >= 0))
                {
                    throw IllegalArgumentException(context.getString(R.string.valPositive))
                }
                else if (latitude)
                {
                    if (!(doubleValue < 90))
                    {
                        throw IllegalArgumentException(context.getString(R.string.valLatitude))
                    }
                }
                else // Longitude
                {
                    if (!(doubleValue < 180))
                    {
                        throw IllegalArgumentException(context.getString(R.string.valLongitude))
                    }
                }

                // Example: typing 12.51 stores 12 deg 30' 36.00" through toDegreesMinutesSeconds.
                session.currentValue = toDegreesMinutesSeconds(doubleValue)
            }
            catch (e: NumberFormatException)
            {
                layout.error = context.getString(R.string.notRational)
            }
            catch (e: IllegalArgumentException)
            {
                layout.error = e.message
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun addRadioGroup(session: TagEditSession, values: Array<Int>)
    {
        val inflater = LayoutInflater.from(session.context)

        // Container for the options; each radio item below is inflated separately and added to it.
        val view = inflater.inflate(R.layout.exif_radio_group, null, false) as LinearLayout

        for (id in values)
        {
            val radio = inflater.inflate(R.layout.exif_radio_item, null, false)

            view.addView(radio)

            // Each value is a string resource id. The resolved string is both the label shown and
            // the value stored, so the original must equal that exact string to be recognised.
            val text = session.context.getString(id)
            val radioButton = radio as RadioButton
            radioButton.text = text

            // Preselects the option whose label equals the original value exactly; when nothing
            // matches, none is checked.
            if (text == session.originalValue)
            {
                radioButton.isChecked = true
            }

            // Clicking writes that label into currentValue; if no option is clicked, currentValue
            // stays null and OK reports no change.
            radioButton.setOnClickListener(RadioClickListener(session, text))
        }

        session.setContentView(view)
        session.show()
    }

    // Holds one option's label and stores it in the session when its button is clicked.
    private class RadioClickListener(
            private val session: TagEditSession,
            private val value: String) : View.OnClickListener
    {
        override fun onClick(view: View?)
        {
            session.currentValue = value
        }
    }


}
