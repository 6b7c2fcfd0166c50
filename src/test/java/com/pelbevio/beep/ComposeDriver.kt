package com.pelbevio.beep

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives a Compose screen through its semantics tree, as a person taps and types. */
class ComposeDriver(private val activity: Activity) {

    /**
     * Lets recomposition, layout and posted work run. A coroutine's delay on the main dispatcher
     * waits in real time, so some real time passes too before the looper runs again.
     */
    fun settle(ms: Long = 200) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(ms))
        Thread.sleep(120)
        looper.idle()
    }

    private fun roots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> {
        settle()
        return roots(activity.window.decorView).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map { it.text }

    /** Every text on screen, one per line. */
    fun text(): String = nodes().flatMap { it.texts() }.joinToString("\n")

    fun has(text: String): Boolean = nodes().any { n -> n.texts().any { it.contains(text) } }

    /** The node showing exactly [text], else the first one whose text contains it. */
    private fun find(text: String): SemanticsNode {
        val all = nodes()
        return all.firstOrNull { n -> n.texts().any { it == text } }
            ?: all.firstOrNull { n -> n.texts().any { it.contains(text) } }
            ?: throw AssertionError("No \"$text\" on screen:\n${text()}")
    }

    /** Clicks the clickable node showing [text], or its nearest clickable ancestor. */
    fun click(text: String) = press(find(text), text)

    /** Clicks the [nth] node showing exactly [text], or its nearest clickable ancestor. */
    fun clickNth(text: String, nth: Int) = press(nodes().filter { n -> n.texts().any { it == text } }[nth], text)

    private fun press(node: SemanticsNode, text: String) {
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick) ?: throw AssertionError("\"$text\" is not clickable")
        activity.runOnUiThread { action.action?.invoke() }
        settle()
    }

    /** Types [value] into the text field labelled or holding [label]. */
    fun type(label: String, value: String) {
        var n: SemanticsNode? = find(label)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.SetText) ?: throw AssertionError("\"$label\" is not a text field")
        activity.runOnUiThread { action.action?.invoke(AnnotatedString(value)) }
        settle()
    }
}
