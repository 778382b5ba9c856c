/*
 * Each top-level function here forwards its arguments to a single constructor or framework method
 * and returns that call's result, if any. None of them check or change their inputs, hold state of
 * their own, or depend on the order in which they are called. Overloads sharing a name are told
 * apart only by their parameter types.
 */
@file:JvmName("Timestamp\$\$ExternalSyntheticApiModelOutline0")

package com.google.firebase

import android.content.res.loader.ResourcesLoader
import android.view.ViewStructure
import android.view.autofill.AutofillId
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.textfield.TextInputLayout
import dalvik.system.DelegateLastClassLoader
import java.util.Comparator
import java.util.PriorityQueue

// Thin static wrappers around platform and Material view calls.

fun m(): ResourcesLoader {
    return ResourcesLoader()
}

fun m(layout: TextInputLayout): AutofillId? {
    return layout.autofillId
}

fun m(s: String, loader: ClassLoader?): DelegateLastClassLoader {
    // The new loader looks for classes in path s before asking loader, reversing the usual
    // parent-first lookup.
    return DelegateLastClassLoader(s, loader)
}

fun m(comparator: Comparator<Any?>?): PriorityQueue<Any?> {
    // When comparator is null, the queue orders elements by natural ordering, so they must then be
    // Comparable.
    return PriorityQueue(comparator)
}

fun m_2() {
}

fun m(layout: AppBarLayout, z: Boolean) {
    layout.setKeyboardNavigationCluster(z)
}

fun m(bar: BottomAppBar, i: Int) {
    bar.setOutlineAmbientShadowColor(i)
}

fun m(button: MaterialButton, sequence: CharSequence?) {
    button.setStateDescription(sequence)
}

fun m(view: NavigationBarItemView, z: Boolean) {
    view.setDefaultFocusHighlightEnabled(z)
}

fun m(bar: SearchBar, f: Float, f1: Float, f2: Float, f3: Float) {
    // The four offsets are passed in left, top, right, bottom order.
    bar.setHandwritingBoundsOffsets(f, f1, f2, f3)
}

fun m(bar: SearchBar, runnable: Runnable?) {
    bar.setHandwritingDelegatorCallback(runnable)
}

fun m(layout: TextInputLayout, i: Int) {
    layout.setImportantForAutofill(i)
}

fun m(layout: TextInputLayout, structure: ViewStructure, i: Int) {
    layout.onProvideAutofillStructure(structure, i)
}

fun `m$1`() {
}

fun `m$1`(bar: BottomAppBar, i: Int) {
    bar.setOutlineSpotShadowColor(i)
}

fun `m$1`(layout: TextInputLayout, structure: ViewStructure, i: Int) {
    // Unlike the call above, this fills the structure for the view's virtual children.
    layout.onProvideAutofillVirtualStructure(structure, i)
}

fun `m$2`() {
}
