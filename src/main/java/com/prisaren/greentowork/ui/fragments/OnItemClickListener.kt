/*
 * Callback through which list view holders report a tapped position.
 */
package com.prisaren.greentowork.ui.fragments

interface OnItemClickListener {
    fun itemClicked(position: Int)
}
