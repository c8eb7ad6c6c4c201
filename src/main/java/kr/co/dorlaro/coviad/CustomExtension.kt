/*
 * Provides two internal extensions. prettyPrint re-indents any object's toString text by its
 * brackets and commas, and asList copies a DOM NodeList into a Kotlin List.
 */
package kr.co.dorlaro.coviad

import org.w3c.dom.Node
import org.w3c.dom.NodeList

// JSON 형태로 보이도록 하는 수단
internal fun Any.prettyPrint(): String {
    val indentWidth = 4
    val str = toString()
    var indentLevel = 0

    return buildString(str.length) {
        var i = 0
        while (i < str.length) {
            val char = str[i]

            // The text is handled purely as characters, so brackets inside string values also
            // change the indent. For example, "A(x=1, y=[2])" becomes A(, x=1,, y=[, 2, ], ) on
            // separate lines, each indented four spaces per open bracket.
            when {
                char == '(' || char == '{' || char == '[' -> {
                    indentLevel += 1
                    append(char).append('\n').append("".padStart(indentLevel * indentWidth))
                }
                char == ')' || char == '}' || char == ']' -> {
                    indentLevel -= 1
                    append('\n').append("".padStart(indentLevel * indentWidth)).append(char)
                }
                char == ',' -> {
                    append(char).append('\n').append("".padStart(indentLevel * indentWidth))
                    // At the last character, next falls back to the comma itself, so no space is
                    // skipped.
                    val next = if (i + 1 in str.indices) str[i + 1] else char
                    if (next == ' ') {
                        i += 1
                    }
                }
                else -> append(char)
            }

            i += 1
        }
    }
}

/**
 * Every node is read by index up front, so later changes to a live NodeList do not show up in the
 * returned list.
 */
internal fun NodeList.asList(): List<Node> = buildList(length) {
    for (index in 0 until length) {
        add(item(index))
    }
}
