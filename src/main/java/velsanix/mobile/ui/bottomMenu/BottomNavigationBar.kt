/*
 * Draws the bottom navigation bar: a divider over a bar of five fixed tabs, each drawn by AddItem.
 * The highlighted tab comes from fragmentArgsState.currentTab, while a click checks the live
 * back-stack route so it does not navigate to the destination already shown. The selected colours
 * come from the brand colour in AppPrefs, fetched from Koin's global container.
 */
package velsanix.mobile.ui.bottomMenu

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.FragmentArgsState

@Composable
fun BottomNavigationBar(
	navController: NavController,
	fragmentArgsState: FragmentArgsState,
) {
	// The list order sets the left-to-right order of the tabs.
	val items = listOf(
		NavigationItem.Home,
		NavigationItem.Discover,
		NavigationItem.Library,
		NavigationItem.Titles,
		NavigationItem.Profile,
	)
	Column {
		HorizontalDivider( color = colorResource( R.color.utilityGray ) )
		NavigationBar(
			modifier = Modifier.testTag( "BottomNavigationBar" ),
			containerColor = colorResource( R.color.backgroundCard )
		) {
			items.forEach { item -> AddItem( item, navController, fragmentArgsState ) }
		}
	}
}

@Composable
fun RowScope.AddItem(
	navItem: NavigationItem,
	navController: NavController,
	fragmentArgsState: FragmentArgsState,
) {

	// Each item looks up AppPrefs in Koin's global context as it composes, so Koin must be started
	// before the bar is shown or get throws.
	val appConfig = GlobalContext.get().get<AppPrefs>().appConfig
	// Reading the back stack as state recomposes each item when the destination changes; with no
	// entry the route is null, so a click on any tab navigates.
	val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route

	// Selection follows currentTab, not currentRoute, so the highlight moves only when currentTab
	// is updated.
	NavigationBarItem(
		selected = fragmentArgsState.currentTab.value == navItem,
		onClick = {
			// only navigate when this tab is not already the current destination
			if ( currentRoute != navItem.route ) {
				// Called without NavOptions, so each tab switch adds a new entry to the back
				// stack.
				navController.navigate( navItem.route )
			}
		},
		icon = {
			Icon(
				painter = painterResource( navItem.icon ),
				contentDescription = stringResource( navItem.title ),
				modifier = Modifier
					.padding( 1.dp )
					.size( 22.dp )
			)
		},
		modifier = Modifier.testTag( stringResource(navItem.title) ),
		label = {
			Text(
				text = stringResource( navItem.title ),
				maxLines = 1,
				overflow = TextOverflow.Ellipsis,
				style = TextStyle(
					fontSize = 10.sp,
					fontWeight = FontWeight.Medium,
					textAlign = TextAlign.Center
				)
			)
		},
		alwaysShowLabel = true,
		colors = NavigationBarItemDefaults.colors(
			selectedIconColor = appConfig.brandColor,
			selectedTextColor = appConfig.brandColor,
			indicatorColor = colorResource(R.color.backgroundCard),
			unselectedIconColor = colorResource( R.color.textSecondary ),
			unselectedTextColor = colorResource( R.color.textSecondary ),
		)
	)
}
