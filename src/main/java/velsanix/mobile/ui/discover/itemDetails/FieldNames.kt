package velsanix.mobile.ui.discover.itemDetails

/**
 * The fields the item details screen shows in its own rows. ItemDetails maps each one to the
 * field id the server uses.
 */
enum class FieldNames {
    ISBN,
    PUBDATE,
    EDITION,
    SERIES,
    LANGUAGE,
    SUBJECT,
    AUTHOR
}
