package velsanix.mobile

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.ActivityCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import org.koin.android.ext.android.inject
import velsanix.mobile.androidwrappers.FragmentBottomBarDelegate
import velsanix.mobile.androidwrappers.compose
import velsanix.mobile.androidwrappers.getCurrentNavigationFragment
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.FragmentArgsState
import velsanix.mobile.ui.bottomMenu.BottomNavigationBar

/**
 * The single activity: hosts the navigation graph and the bottom navigation bar, and hands back
 * presses to the fragment on screen.
 */
class MainActivity : AppCompatActivity() {

    private val fragmentArgsState: FragmentArgsState by inject()

    private val appPrefs: AppPrefs by inject()

    lateinit var navController: NavController
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.statusBarColor = appPrefs.appConfig.brandColor.toArgb()

        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment
        navController = navHostFragment.navController

        ActivityCompat.requireViewById<ComposeView>(this, R.id.bottom_nav_view).compose {
            BottomNavigationBar(navController, fragmentArgsState)
        }

        // Registered with this activity's lifecycle, after the nav host's own callback, so the
        // fragment on screen decides what back does.
        onBackPressedDispatcher.addCallback(this) {
            (supportFragmentManager.getCurrentNavigationFragment() as? FragmentBottomBarDelegate)
                ?.onBackPressed()
        }
    }

    /**
     * Shows or hides the bottom navigation bar.
     */
    fun showBottomBar(show: Boolean) {
        ActivityCompat.requireViewById<ComposeView>(this, R.id.bottom_nav_view).visibility =
            if (show) View.VISIBLE else View.GONE
    }
}
