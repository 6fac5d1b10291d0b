/*
 * Builds an AlertDialog from values packed into the fragment's arguments and reports which control
 * closed it. create writes the button kind as an enum ordinal, plus the texts and the cancelable
 * flag, into a Bundle. onCreateDialog reads them back, picks one of four layouts and gives each
 * button a ButtonClickListener tagged with a position code. Those codes decide what goes to
 * listener and, for the Selectable list, to host. onCancel reports a back press or outside tap as
 * Cancel. Callers set listener or host, then call show.
 */
package app.billing

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class AlertFragment : DialogFragment() {

    companion object {
        val TAG: String = AlertFragment::class.java.getName()

        /** 引数を設定したAlertFragmentを生成します */
        @JvmStatic
        fun create(
            alertType: ButtonType, title: String?, message: String?,
            positive: String?, negative: String?, neutral: String?,
            cancelable: Boolean
        ): AlertFragment {
            val fragment = AlertFragment()
            val args = Bundle()
            // Only the ordinal is stored; onCreateDialog turns it back into a ButtonType by
            // comparing ordinals.
            args.putInt("alertType", alertType.ordinal)
            // Null texts are stored as null, and Bundle.getString(key, default) returns the
            // default for a null value, so a null positive label later shows the platform OK text.
            args.putString("title", title)
            args.putString("msg", message)
            args.putString("positive", positive)
            args.putString("negative", negative)
            args.putString("neutral", neutral)
            args.putBoolean("cancelable", cancelable)
            fragment.arguments = args

            return fragment
        }

        /**
         * Works like create except that neutral is always null, so a ThreeButtons dialog made here
         * shows the literal label "neutral".
         */
        @JvmStatic
        fun newInstance(
            alertType: ButtonType, title: String?, message: String?,
            positive: String?, negative: String?, neutral: String?,
            cancelable: Boolean
        ): AlertFragment {

            // neutral ボタンの文言は渡さず、既定値を使う
            return create(alertType, title, message, positive, negative, null, cancelable)
        }

    }

    /** Told which button closed a Selectable dialog and the index picked in its list. */
    interface Host {
        fun onWidgetIconSelected(result: ButtonResult, index: Int)
    }

    /** クライアントから選択結果を取得するためのListenerインターフェイス */
    interface OnResultListener {
        /**
         * クライアントの選択結果を通知します。
         *
         * @param result (input) クライアントの選択
         */
        fun onResult(result: ButtonResult)
    }

    /** ダイアログのボタンの結果 */
    enum class ButtonResult {
        /**
         * Cancel comes both from onCancel and from the Selectable dialog's negative button; no
         * Selectable button sends Negative.
         */
        Positive,
        Negative,
        Neutral,
        Cancel
    }

    /** ダイアログのボタンの数 */
    enum class ButtonType {
        /** ボタンを1個だけ表示します */
        OneButton,

        /** ボタンを2個表示します */
        TwoButtons,

        /** ボタンを3個表示します */
        ThreeButtons,

        /** ListViewによるアイテム選択切り替えが可能なダイアログを表示します。(ボタン2つ、アイテムを選択可能) */
        Selectable
    }

    /**
     * Called only from the Selectable positive button. It is kept in memory, not in the arguments,
     * so a fragment the system recreates has it null until the caller sets it again, and the ?.
     * call then does nothing.
     */
    @JvmField
    var host: Host? = null
    /**
     * Gets every result, including Cancel from onCancel; like host, it is not restored with the
     * fragment, and while it is null results are dropped.
     */
    @JvmField
    var listener: OnResultListener? = null

    /**
     * このFragmentを表示します。
     *
     * @param fragmentManager (input) Fragmentマネージャ
     */
    fun show(fragmentManager: FragmentManager) {
        // commit() performs the add later rather than at once, and it throws IllegalStateException
        // if called after the FragmentManager has saved its state.
        val transaction = fragmentManager.beginTransaction()
        transaction.add(this, TAG)
        transaction.commit()
    }

    /**
     * Runs when a cancelable dialog is closed by a back press or an outside tap; buttons close it
     * through dismiss(), which does not come here, so a button close is not reported twice.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onResult(ButtonResult.Cancel)
    }

    /**
     * position is a fixed code set in onCreateDialog: 0 for OneButton, 1-2 for TwoButtons, 3-5 for
     * ThreeButtons, 6 for Selectable list rows and 7-8 for the Selectable buttons.
     */
    private inner class ButtonClickListener :
        DialogInterface.OnClickListener {
        private var position = 0

        constructor(position: Int) {
            this.position = position
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            // A tap in the Selectable list only records the pick; a button closes the dialog.
            if (position != 6) {
                dialog.dismiss()
            }

            when (position) {
                0 -> listener?.onResult(ButtonResult.Positive)
                1 -> listener?.onResult(ButtonResult.Positive)
                2 -> listener?.onResult(ButtonResult.Negative)
                3 -> listener?.onResult(ButtonResult.Positive)
                4 -> listener?.onResult(ButtonResult.Negative)
                5 -> listener?.onResult(ButtonResult.Neutral)
                // For list rows, which is the index of the tapped row; storing it here is what the
                // positive button later hands to host.
                6 -> checkedItem = which
                // Selectable positive: listener gets Positive first, then host gets Positive with
                // the last tapped row, or with selected_index if no row was tapped.
                7 -> {
                    listener?.onResult(ButtonResult.Positive)
                    host?.onWidgetIconSelected(ButtonResult.Positive, checkedItem)
                }
                8 -> listener?.onResult(ButtonResult.Cancel)
                else -> listener?.onResult(ButtonResult.Cancel)
            }
        }
    }

    /**
     * Index of the chosen row; it is 0 until onCreateDialog copies selected_index into it, and
     * each row tap then updates it.
     */
    var checkedItem: Int = 0


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(this.requireContext())

        // Without arguments nothing is set on the builder, and an empty dialog with no buttons is
        // returned.
        this.arguments?.let {
            var key: String

            key = "alertType"
            val alertType = it.getInt(key, 0)
            // A missing key gives 0 and so OneButton; an ordinal outside the enum makes first
            // throw NoSuchElementException.
            val buttonType = ButtonType.values().first { _buttonType ->
                _buttonType.ordinal == alertType
            }

            when (buttonType) {
                ButtonType.OneButton -> {
                    key = "title"
                    val title = it.getString(key)
                    key = "msg"
                    val msg = it.getString(key)
                    key = "positive"
                    val positive = it.getString(key, getString(android.R.string.ok))
                    key = "cancelable"
                    val cancelable = it.getBoolean(key)

                    this.isCancelable = cancelable
                    builder.setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(positive, ButtonClickListener(0))
                }

                ButtonType.TwoButtons -> {
                    key = "title"
                    val title = it.getString(key)
                    key = "msg"
                    val msg = it.getString(key)
                    key = "positive"
                    val positive = it.getString(key, getString(android.R.string.ok))
                    key = "negative"
                    val negative = it.getString(key, getString(android.R.string.cancel))
                    key = "cancelable"
                    val cancelable = it.getBoolean(key)

                    this.isCancelable = cancelable
                    builder.setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(positive, ButtonClickListener(1))
                        .setNegativeButton(negative, ButtonClickListener(2))
                }

                ButtonType.ThreeButtons -> {
                    key = "title"
                    val title = it.getString(key)
                    key = "msg"
                    val msg = it.getString(key)
                    key = "positive"
                    val positive = it.getString(key, getString(android.R.string.ok))
                    key = "negative"
                    val negative = it.getString(key, getString(android.R.string.cancel))
                    key = "neutral"
                    val neutral = it.getString(key, "neutral")
                    key = "cancelable"
                    val cancelable = it.getBoolean(key)

                    this.isCancelable = cancelable
                    builder.setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(positive, ButtonClickListener(3))
                        .setNegativeButton(negative, ButtonClickListener(4))
                        .setNeutralButton(neutral, ButtonClickListener(5))
                }

                ButtonType.Selectable -> {
                    key = "title"
                    val title = it.getString(key)
                    key = "msg"
                    val msg = it.getString(key)
                    // create never writes "choices" or "selected_index", so the caller must add
                    // them to the arguments; without them the list is null and row 0 is
                    // preselected.
                    key = "choices"
                    val choices = it.getStringArray(key)
                    key = "selected_index"
                    val selectedIndex = it.getInt(key)
                    // Seeds checkedItem so that pressing positive without tapping a row returns
                    // the preselected index.
                    checkedItem = selectedIndex
                    key = "positive"
                    val positive = it.getString(key, getString(android.R.string.ok))
                    key = "negative"
                    val negative = it.getString(key, getString(android.R.string.cancel))
                    key = "cancelable"
                    val cancelable = it.getBoolean(key)

                    this.isCancelable = cancelable
                    builder.setTitle(title).setMessage(msg)
                        .setSingleChoiceItems(choices, selectedIndex, ButtonClickListener(6))
                        .setPositiveButton(positive, ButtonClickListener(7))
                        .setNegativeButton(negative, ButtonClickListener(8))
                }
            }
        }

        return builder.create()
    }
}
