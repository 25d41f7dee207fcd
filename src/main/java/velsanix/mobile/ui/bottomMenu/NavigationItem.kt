package velsanix.mobile.ui.bottomMenu

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import velsanix.mobile.R

/**
 * The tabs of the bottom bar. [route] is the route of the tab's destination in the navigation
 * graph; [icon] and [title] are what the bar draws.
 */
sealed class NavigationItem(
    val route: String,
    @DrawableRes val icon: Int,
    @StringRes val title: Int
) {
    object Home : NavigationItem("home", R.drawable.ic_home, R.string.home_screen_label)
    object Discover : NavigationItem("discover", R.drawable.search, R.string.discover_screen_label)
    object Library : NavigationItem("library", R.drawable.ic_library, R.string.library_screen_label)
    object Titles : NavigationItem("titles", R.drawable.book_open, R.string.titles_screen_label)
    object Profile : NavigationItem("profile", R.drawable.ic_profile, R.string.profile_screen_label)
}
