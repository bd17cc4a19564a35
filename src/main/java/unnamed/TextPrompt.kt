package unnamed

import android.widget.EditText

/** A text dialog's input and what its positive button does with the text. */
class TextPrompt(val input: EditText, val onEntered: (String) -> Unit)
