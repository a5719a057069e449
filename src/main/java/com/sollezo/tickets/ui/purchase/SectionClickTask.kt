package com.sollezo.tickets.ui.purchase

/**
 * Runs on the UI thread for a section tapped on the venue map: the section with that code becomes
 * the chosen one and is highlighted on the map. A code of no venue section is ignored.
 */
internal fun sectionClickTask(fragment: VenueFragment, sectionCode: String) = Runnable {
    fragment.purchaseViewModel.getSectionByCode(sectionCode)?.let { section ->
        fragment.purchaseViewModel.setSection(section)
        fragment.setSelectedSection(section)
    }
}
