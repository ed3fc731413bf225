/*
 * Builds and shows a custom-drawn modal dialog through a fluent builder: the setter calls only
 * record title, message, actions, rows, extra views and fields, and nothing is inflated until
 * show(). show() stacks title, message, the selection rows, the extra views, the input fields and
 * the action area inside a rounded card, wraps it in a ScrollView and opens a transparent, dimmed
 * Dialog. The positive action commits before it acts: it validates and collects the fields, or
 * reports the selected radio index, or hands the live dialog to a progress action. Md3Field is a
 * self-contained outlined input whose border colour tracks focus and validation state.
 */
package com.cynedex.carplay

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import com.cynedex.carplay.theme.CarPlayPalette

/**
 * 应用内统一风格的对话框：标题、正文、选项列表、自定义内容与输入框，
 * 底部按 neutral → negative → positive 的顺序靠右排列动作按钮。
 */
class CarPlayDialog(private val context: Context) {
    private var titleText: String? = null
    private var messageText: String? = null
    /**
     * When positiveProgressAction is set, positiveAction carries only the label, and its run is
     * never used.
     */
    private var positiveAction: LabelledAction? = null
    private var neutralAction: LabelledAction? = null
    private var negativeAction: LabelledAction? = null
    private var positiveProgressAction: ProgressAction? = null
    /**
     * One list holds radio, navigation and full-width button rows, so mixing radioList with
     * itemList merges them into one list and one selection scan.
     */
    private val rows = ArrayList<SelectableRow>()
    private var onChoiceConfirmed: ((Int) -> Unit)? = null
    private val fields = ArrayList<Md3Field>()
    private val extraViews = ArrayList<View>()
    private var onFieldsSaved: ((List<String>) -> Unit)? = null
    private var dismissible = true
    /**
     * Only affects the layout used when there are no fields and exactly one action; secondary()
     * clears it.
     */
    private var singleActionFilled = true
    private var onDismissed: (() -> Unit)? = null

    fun title(text: String) = apply { titleText = text }
    fun message(text: String) = apply { messageText = text }

    /**
     * 主动作（强调色实心按钮）。点击时先提交输入框或选中项；
     * 否则执行 [action] 并关闭。
     */
    fun positive(text: String, action: (() -> Unit)? = null): CarPlayDialog {
        positiveAction = LabelledAction(text, action)
        // positive() and positiveWhileWorking() overwrite each other, so the later call decides
        // whether the main button closes or switches to progress.
        positiveProgressAction = null
        return this
    }

    /**
     * 主按钮启动耗时操作：点击后标题与正文换成 [workingTitle]/[workingMessage]，
     * 隐藏动作区，并把对话框交给 [action]。
     */
    fun positiveWhileWorking(
        text: String,
        workingTitle: String,
        workingMessage: String,
        action: (Dialog) -> Unit,
    ): CarPlayDialog {
        // The run is null because a click on this label is routed to the progress action, not to a
        // plain callback.
        positiveAction = LabelledAction(text, null)
        positiveProgressAction = ProgressAction(workingTitle, workingMessage, action)
        return this
    }

    /** 次要动作（描边按钮，排在主动作之前）。 */
    fun negative(text: String, action: (() -> Unit)? = null) = apply { negativeAction = LabelledAction(text, action) }

    /** 次要动作；仅此一个动作时显示为靠右的描边按钮。 */
    fun secondary(text: String, action: (() -> Unit)? = null) = apply {
        // Uses the same slot as negative(), so secondary() and negative() replace each other's
        // action.
        negativeAction = LabelledAction(text, action)
        singleActionFilled = false
    }

    /** 首个动作按钮（如 恢复默认），排在最前。 */
    fun neutral(text: String, action: (() -> Unit)? = null) = apply { neutralAction = LabelledAction(text, action) }

    /** 单选列表：点选切换选中项，确认时回调选中索引。 */
    fun radioList(options: List<String>, checkedIndex: Int, onConfirmed: (Int) -> Unit) = apply {
        // The options must not be empty, since lastIndex is then -1 and coerceIn rejects the
        // range; otherwise an out-of-range index is clamped, e.g. 5 with three options selects 2
        // and -1 selects 0.
        val checked = checkedIndex.coerceIn(0, options.lastIndex)
        options.forEachIndexed { i, label -> rows.add(SelectableRow(label, radio = true).also { it.selected = i == checked }) }
        onChoiceConfirmed = onConfirmed
    }

    /** 导航列表：点击某项先关闭弹窗，再回调其索引。 */
    fun itemList(options: List<String>, onTapped: (Int) -> Unit) = apply {
        // Each onTap captures its own index i, so the callback reports the tapped position, not
        // the position of the last row.
        options.forEachIndexed { i, label -> rows.add(SelectableRow(label, radio = false).also { it.onTap = { onTapped(i) } }) }
    }

    /** 全宽按钮列表：每项单列，点击先关闭弹窗再回调索引。 */
    fun buttonList(options: List<String>, onTapped: (Int) -> Unit) = apply {
        // These rows have no radio state, so a lone positive button after them finds no selection
        // and runs its own action.
        options.forEachIndexed { i, label ->
            rows.add(SelectableRow(label, radio = false, button = true).also { it.onTap = { onTapped(i) } })
        }
    }

    /** 内嵌 M3 描边输入框。[secret] 走密码模式；[validate] 返回错误文案（拦截确认）或 null。 */
    fun field(
        label: String = "",
        initial: String = "",
        secret: Boolean = false,
        hint: String = "",
        validate: ((String) -> String?)? = null,
    ): Md3Field = Md3Field(context, label, initial, secret, hint, validate).also(fields::add)

    /** 任意内容视图，按顺序插入选项与输入框之间（用于自定义列表等）。 */
    fun content(view: View) = apply { extraViews.add(view) }

    /** 输入框全部校验通过后，关闭并回调各输入框的值（非密码项去首尾空格）。 */
    fun onSave(action: (List<String>) -> Unit) = apply { onFieldsSaved = action }

    fun dismissible(value: Boolean) = apply { dismissible = value }
    fun onDismiss(action: () -> Unit) = apply { onDismissed = action }

    /**
     * 选项是导航型时 [rows] 各自挂 onTap；提交/确认型由 [commitFields] 统一处理。
     * [lateinit] 仅因关闭回调先于对话框创建而引用它。
     */
    fun show(): Dialog {
        // The close lambda and the button handlers read these only when invoked, after show() has
        // assigned them; actionRow may be reassigned to the lone button before any click.
        lateinit var dialog: Dialog
        lateinit var content: LinearLayout
        lateinit var actionRow: View
        // The isShowing check makes a second close() during the same click do nothing.
        val close: () -> Unit = { if (dialog.isShowing) dialog.dismiss() }
        content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(elevatedSurface())
                cornerRadius = dp(DIALOG_CORNER_DP).toFloat()
                setStroke(dp(1), CarPlayPalette.border)
            }
            setPadding(dp(28), dp(28), dp(28), dp(20))
        }
        // The title and message views are kept so showStartProgress can swap their text in place;
        // they are null when no text was set.
        val titleView = titleText?.let {
            dialogText(it, 23f, CarPlayPalette.text, medium = true).also { view -> content.addView(view) }
        }
        val messageView = messageText?.let {
            dialogText(it, 16f, CarPlayPalette.muted, medium = false, spacing = 1.25f).also { view -> content.addView(view) }
        }
        val selectionList = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) }
        }
        // Navigation rows close the dialog before their callback, while radio rows only change the
        // selection and wait for the positive button.
        rows.forEachIndexed { index, row ->
            // 导航型（有 onTap）：先关弹窗再回调。
            val navigate = row.onTap != null
            val view = build(row) {
                if (navigate) {
                    close()
                    row.onTap?.invoke()
                }
            }
            // The first row keeps the layout params set by build; later rows get a 12dp gap for
            // button rows and 6dp for the other rows.
            if (index > 0) {
                view.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(if (row.button) 12 else 6) }
            }
            selectionList.addView(view)
        }
        if (rows.isNotEmpty()) content.addView(selectionList)
        for (view in extraViews) {
            // Params supplied by the caller are kept; only views without any get full width and a
            // 14dp top margin.
            if (view.layoutParams == null) {
                view.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(14) }
            }
            content.addView(view)
        }
        for (field in fields) content.addView(field.root)
        val buttonRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(24) }
        }
        actionRow = buttonRow
        // Each Triple is label, filled, action, in the order neutral, negative, positive, so the
        // positive button sits at the right edge under the END gravity.
        val buttonOrder = buildList {
            neutralAction?.let { add(Triple(it.text, false, it.run)) }
            negativeAction?.let { add(Triple(it.text, false, it.run)) }
            positiveAction?.let { add(Triple(it.text, true, it.run)) }
        }
        // With no actions at all, a filled default button is shown that only closes.
        if (buttonOrder.isEmpty()) {
            content.addView(actionButton("知道了", filled = true) { close() })
        } else if (fields.isEmpty() && buttonOrder.size == 1) {
            val (text, _, action) = buttonOrder.first()
            val button = actionButton(text, filled = singleActionFilled) {
                // A lone positive button commits the selection, as in the button row.
                if (text == positiveAction?.text && commitFields(close)) return@actionButton
                // Without a progress action, the button runs its action and closes; a lone
                // negative or neutral button always takes this path.
                positiveProgressAction?.let { showStartProgress(titleView, messageView, actionRow, dialog, it) }
                    ?: run { action?.invoke(); close() }
            }
            button.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                // A filled lone button keeps the 24dp gap and full width; an outlined one gets a
                // 12dp gap and is pushed to the right.
                topMargin = dp(if (singleActionFilled) 24 else 12)
                if (!singleActionFilled) gravity = Gravity.END
            }
            // The progress switch must hide this button, because the unused buttonRow is never
            // added in this branch.
            actionRow = button
            content.addView(button)
        } else {
            // 按钮之间插入 16dp 间隔。
            // 主动作先提交：有输入框时走校验→收集→回调，否则提交选中项。
            val positiveLabel = positiveAction?.text
            // Index 0 gets no spacer, so n buttons get n-1 spacers, each 16dp wide.
            buttonOrder.forEachIndexed { index, (text, filled, action) ->
                if (index > 0) {
                    buttonRow.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(dp(16), 0) })
                }
                buttonRow.addView(actionButton(text, filled) {
                    // The positive button is matched by its label, so any button with that same
                    // text takes this commit path.
                    if (text == positiveLabel) {
                        if (commitFields(close)) return@actionButton
                        // After a progress start the dialog stays open, and neither the action nor
                        // close runs.
                        positiveProgressAction?.let { showStartProgress(titleView, messageView, actionRow, dialog, it); return@actionButton }
                    }
                    action?.invoke(); close()
                })
            }
            content.addView(buttonRow)
        }
        // The card is at most 560dp wide and keeps 24dp on each side: at density 2 and a 1080px
        // screen, min(1120, 1080 - 96) gives 984px.
        val width = minOf(dp(DIALOG_WIDTH_DP), context.resources.displayMetrics.widthPixels - dp(48))
        // 内容过高时整体可滚动，保证底部动作可见。
        val scroll = ScrollView(context).apply {
            layoutParams = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE) // 去原生标题栏，完全自绘
        }
        // The Dialog is assigned before show() returns, so the close lambda sees it on every
        // click.
        dialog.setContentView(scroll)
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setDimAmount(DIM_AMOUNT)
            window.setGravity(Gravity.CENTER) // 居中对话框
            // 关闭原生窗口动画，由内容自行淡入。
            window.setWindowAnimations(0)
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // A single flag controls both outside touch and back-key cancel.
        dialog.setCanceledOnTouchOutside(dismissible)
        dialog.setCancelable(dismissible)
        // The listener runs on every dismissal, including the close() calls made by the buttons
        // and rows.
        dialog.setOnDismissListener { onDismissed?.invoke() }
        dialog.show()
        // Alpha is set after show() so the fade runs once the card is attached;
        // setWindowAnimations(0) leaves this fade as the only entry effect.
        content.alpha = 0f
        content.animate().alpha(1f).setDuration(FADE_IN_MILLIS).start()
        return dialog
    }

    /**
     * 点主动作后原地切换：标题与正文换成进行中文案，隐藏动作区，再执行耗时操作。
     */
    private fun showStartProgress(
        titleView: TextView?,
        messageView: TextView?,
        actionRow: View,
        dialog: Dialog,
        action: ProgressAction,
    ) {
        // Views that were never created stay null and are skipped, so a missing title or message
        // is not added here.
        titleView?.text = action.title
        messageView?.text = action.message
        // Hiding the action area prevents further clicks; closing the dialog is then left to the
        // code that receives it through run.
        actionRow.visibility = View.GONE
        action.run(dialog)
    }

    /**
     * 有输入框时校验并收集回调；否则按选中项回调并关闭。
     * 返回 true 表示已处理，调用方不再执行按钮自身动作。
     */
    private fun commitFields(close: () -> Unit): Boolean {
        // Without fields, the radio selection is committed; only radio rows are ever marked
        // selected.
        if (fields.isEmpty()) {
            // 无输入框：按选中项回调并关闭；无选中则不处理。
            val index = rows.indexOfFirst { it.selected }
            // The dialog is closed before onChoiceConfirmed runs; true tells the caller to skip
            // the button's own action.
            if (index >= 0) { close(); onChoiceConfirmed?.invoke(index); return true }
            return false
        }
        var invalid = false
        // Every field is validated without stopping at the first failure, so all invalid fields
        // show their errors at once.
        for (field in fields) if (!field.validateNow()) invalid = true
        // It returns true while the fields are invalid, so the dialog stays open and the button's
        // own action does not run.
        if (invalid) return true
        val values = fields.map { it.value() }
        close()
        onFieldsSaved?.invoke(values)
        return true
    }

    private fun build(row: SelectableRow, onClick: () -> Unit): View {
        // Button rows reuse actionButton with a 60dp minimum height and 20sp text, and keep no
        // selection state.
        if (row.button) {
            return actionButton(row.label, filled = true, onClick = onClick).apply {
                minHeight = dp(60)
                textSize = 20f
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            }
        }
        val density = context.resources.displayMetrics.density
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The sizes here use density directly, truncated the same way as dp().
            minimumHeight = (58f * density).toInt()
            setPadding(
                (18f * density).toInt(),
                (10f * density).toInt(),
                (18f * density).toInt(),
                (10f * density).toInt(),
            )
            background = RippleDrawable(
                ColorStateList.valueOf(0x226F9FD9),
                null,
                null,
            )
            // A radio tap clears all selections, marks this row and then syncs every RadioButton,
            // so exactly one stays checked.
            setOnClickListener { if (row.radio) {
                rows.forEach { it.selected = false }
                row.selected = true
                rows.forEach { it.checkable?.isChecked = it.selected }
            }; onClick() }
            if (row.radio) {
                addView(RadioButton(context).apply {
                    text = row.label
                    textSize = 17f
                    setTextColor(CarPlayPalette.text)
                    isChecked = row.selected
                    buttonTintList = ColorStateList.valueOf(CarPlayPalette.accent)
                    includeFontPadding = false
                    setLineSpacing(0f, 1.15f)
                    // The RadioButton does not take clicks itself, so taps reach the row's
                    // listener and the shared state stays the source of truth.
                    isClickable = false
                }.also { row.checkable = it })
            } else {
                addView(TextView(context).apply {
                    text = row.label
                    textSize = 17f
                    setTextColor(CarPlayPalette.text)
                    includeFontPadding = false
                    setLineSpacing(0f, 1.15f)
                })
            }
        }
    }

    /** 圆角按钮。[filled] 为强调色实心底；否则为描边样式、强调色文字。 */
    private fun actionButton(text: String, filled: Boolean, onClick: () -> Unit): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 17f
            isAllCaps = false
            gravity = Gravity.CENTER
            includeFontPadding = false
            // Filled buttons draw background-coloured text on the accent fill; outlined ones draw
            // accent text inside a border stroke.
            setTextColor(if (filled) CarPlayPalette.bg else CarPlayPalette.accent)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            val shape = GradientDrawable().apply {
                cornerRadius = dp(BUTTON_CORNER_DP).toFloat()
                if (filled) setColor(CarPlayPalette.accent) else setStroke(dp(1), CarPlayPalette.border)
            }
            // The shape serves as both content and mask, so the ripple is clipped to the rounded
            // corners.
            background = RippleDrawable(
                ColorStateList.valueOf(0x336F9FD9),
                shape,
                shape,
            )
            minWidth = dp(104)
            minHeight = dp(52)
            setPadding(dp(22), 0, dp(22), 0)
            setOnClickListener { onClick() }
        }
    }

    private fun dialogText(value: String, size: Float, color: Int, medium: Boolean, spacing: Float = 1.2f): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            gravity = Gravity.START
            typeface = Typeface.create(if (medium) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
            setLineSpacing(dp(3).toFloat(), spacing)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(14) }
        }

    /**
     * Lightens the palette surface by a fixed step and drops its alpha: (30,30,30) sums to 60, at
     * most 300, so 14 is added giving (44,44,44); (250,250,250) adds 10 and each channel is capped
     * at 255.
     */
    private fun elevatedSurface(): Int {
        val base = CarPlayPalette.surface
        val amount = if (Color.red(base) + Color.green(base) > 300) 10 else 14
        return Color.rgb(
            (Color.red(base) + amount).coerceAtMost(255),
            (Color.green(base) + amount).coerceAtMost(255),
            (Color.blue(base) + amount).coerceAtMost(255),
        )
    }

    /**
     * The result truncates, e.g. at density 2.75 dp(1) is 2 and dp(28) is 77.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * M3 描边文本框：圆角细描边，聚焦时加粗变强调色，校验失败时变警示色（下方显示错误文案）。
     * [validate] 返回错误文案，null 表示合法。确认时由 [CarPlayDialog] 的主动作统一校验。
     */
    class Md3Field(
        context: Context,
        private val label: String,
        initial: String,
        private val secret: Boolean,
        hint: String,
        private val validate: ((String) -> String?)?,
    ) {
        // root is what the dialog adds to its card; the label, input and later the error text are
        // stacked inside it.
        val root: LinearLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(context, 14) }
        }
        private val input: EditText = EditText(context)
        private var invalid = false
        private var errorView: TextView? = null

        init {
            if (label.isNotEmpty()) root.addView(TextView(context).apply {
                text = label; textSize = 15f; setTextColor(CarPlayPalette.muted)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(context, 10) }
            })
            // The cursor is placed at the end of the initial text.
            input.setText(initial); input.setSelection(initial.length)
            input.setSingleLine(); input.hint = hint; input.textSize = 17f
            input.setTextColor(CarPlayPalette.text); input.setHintTextColor(CarPlayPalette.muted)
            // Password mode is set only for secret fields; all other fields take plain single-line
            // text.
            input.inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT
            val padding = dp(context, 16); input.setPadding(padding, padding, padding, padding)
            // When focus comes back after a failed validation, the error is cleared first, so
            // paint picks the focus colour and not the warning colour.
            input.setOnFocusChangeListener { _, focused ->
                // 重新编辑即清掉上一轮错误，恢复正常焦点配色。
                if (invalid && focused) { invalid = false; errorView?.visibility = View.GONE }
                paint(focused)
            }
            root.addView(input)
            paint(false)
        }

        // Secret values keep their spaces; all other values are trimmed before validation and
        // before they are passed to onSave.
        fun value(): String = input.text.toString().let { if (secret) it else it.trim() }

        // Without a validator every value passes; a non-null message shows the error and fails the
        // field.
        fun validateNow(): Boolean {
            val error = validate?.invoke(value())
            if (error != null) { showError(error); return false }
            return true
        }

        fun showError(message: String) {
            invalid = true
            // The error TextView is created once, on the first error, and reused for later
            // messages.
            val view = errorView ?: TextView(root.context).apply {
                textSize = 13f; setTextColor(CarPlayPalette.warning)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(root.context, 8); marginStart = dp(root.context, 16) }
            }.also { root.addView(it); errorView = it }
            view.text = message; view.visibility = View.VISIBLE
            // Repaints with the current focus so the warning colour shows at once.
            paint(input.hasFocus())
        }

        private fun paint(focused: Boolean) {
            val density = root.resources.displayMetrics.density

            // The stroke is 2dp when focused and 1dp otherwise, truncated to pixels but never
            // below 1, e.g. density 1.5 gives 3px and 1px.
            val stroke = (density * if (focused) 2f else 1f).toInt().coerceAtLeast(1)

            // The invalid state outranks focus, so a focused field with an error keeps the warning
            // border.
            val color = when {

                invalid -> CarPlayPalette.warning

                focused -> CarPlayPalette.accent

                else -> CarPlayPalette.border

            }

            input.background = GradientDrawable().apply {

                cornerRadius = dp(root.context, FIELD_CORNER_DP).toFloat()

                setStroke(stroke, color)

            }

        }
        // Takes a Context because the nested class has no access to the outer dp().
        private fun dp(context: Context, value: Int): Int =
            (value * context.resources.displayMetrics.density).toInt()

        private companion object {
            const val FIELD_CORNER_DP = 12
        }
    }

    /**
     * The run may be null, in which case the button only closes.
     */
    private class LabelledAction(val text: String, val run: (() -> Unit)?)
    private class ProgressAction(val title: String, val message: String, val run: (Dialog) -> Unit)
    /**
     * selected is used only by radio rows; checkable is filled by build, and onTap marks a
     * navigation row.
     */
    private class SelectableRow(val label: String, val radio: Boolean, val button: Boolean = false) {
        var selected = false
        var checkable: RadioButton? = null
        var onTap: (() -> Unit)? = null
    }

    private companion object {
        /**
         * This is an upper bound only; show() shrinks it on narrow screens.
         */
        const val DIALOG_WIDTH_DP = 560
        const val DIALOG_CORNER_DP = 28
        const val BUTTON_CORNER_DP = 24
        const val FADE_IN_MILLIS = 140L
        const val DIM_AMOUNT = 0.45f
    }
}
