package hu.elreno.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import hu.elreno.app.ui.theme.ElreNoTheme
import hu.elreno.app.ui.theme.statusWarn

// Stateless composable lambdas shared by the screens in MainActivity.kt.
object MainActivityLabels {
  /**
   * Each lambda is created once and held in a val, so callers receive the same instance on every
   * recomposition. Compose can then treat the slot argument as unchanged and skip that child.
   */
  internal val appContent: @Composable () -> Unit = {
      App()
  }

  /**
   * App runs inside ElreNoTheme, so theme values read anywhere under App come from that theme.
   * Calling App outside this wrapper would lose them.
   */
  internal val themedApp: @Composable () -> Unit = {
      ElreNoTheme(content = appContent)
  }

  /**
   * stringResource resolves at composition time, so a locale change shows the new text once the
   * label recomposes.
   */
  internal val homeTabLabel: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.tab_home)
      )
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it. The
   * matching tab label supplies the spoken text.
   */
  internal val homeTabIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Home,
          contentDescription = null
      )
  }

  internal val contactsTabIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Person,
          contentDescription = null
      )
  }

  internal val contactsTabLabel: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.tab_contacts)
      )
  }

  internal val campaignsTabLabel: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.tab_campaigns)
      )
  }

  /**
   * The auto-mirrored Send icon flips in right-to-left layouts, so the arrow follows reading
   * direction.
   */
  internal val campaignsTabIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.AutoMirrored.Default.Send,
          contentDescription = null
      )
  }

  internal val inboundTabLabel: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.tab_inbound)
      )
  }

  internal val inboundTabIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Email,
          contentDescription = null
      )
  }

  internal val settingsTabLabel: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.tab_settings)
      )
  }

  internal val settingsTabIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Settings,
          contentDescription = null
      )
  }

  internal val serverUrlLabel: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.server_url)
      )
  }

  internal val emailLabel: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.email)
      )
  }

  internal val passwordLabel: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.password)
      )
  }

  internal val passwordSpaceWarning: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.password_space_warning),
          color = statusWarn
      )
  }

  /**
   * Button content slots take a RowScope receiver, which is why these text lambdas are typed
   * RowScope.() -> Unit. A plain () -> Unit would not fit that parameter.
   */
  internal val loginButtonText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.login_button)
      )
  }

  internal val permButtonText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.perm_button)
      )
  }

  internal val pairCodeOptionalLabel: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.pair_code_optional)
      )
  }

  internal val pairButtonText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.pair_button)
      )
  }

  internal val logoutButtonText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.logout)
      )
  }

  internal val gwStartButtonText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.gw_start)
      )
  }

  internal val gwStopButtonText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.gw_stop)
      )
  }

  internal val batteryOptButtonText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.battery_opt_button)
      )
  }

  internal val unpairLocalButtonText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.unpair_local)
      )
  }

  /**
   * This shows the same perm_button string as permButtonText but is a separate instance. Changing
   * one string id leaves the other unchanged.
   */
  internal val permOutlinedButtonText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.perm_button)
      )
  }

  internal val updateButtonText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.update_button)
      )
  }

  /**
   * The size is in sp, so it still scales with the user's font-size setting.
   */
  internal val updateCheckTextButtonText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.update_check),
          fontSize = 13.sp
      )
  }
}
