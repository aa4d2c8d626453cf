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
object ComposableSingletonsMainActivity {
  /**
   * Each lambda is created once and held in a val, so callers receive the same instance on every
   * recomposition. Compose can then treat the slot argument as unchanged and skip that child.
   */
  private val `appContent`: @Composable () -> Unit = {
      App()
  }

  /**
   * App runs inside ElreNoTheme, so theme values read anywhere under App come from that theme.
   * Calling App outside this wrapper would lose them.
   */
  private val `themedApp`: @Composable () -> Unit = {
      ElreNoTheme(content = appContent)
  }

  /**
   * stringResource resolves at composition time, so a locale change shows the new text once the
   * label recomposes.
   */
  private val `homeTabLabel`: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.tab_home)
      )
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it. The
   * matching tab label supplies the spoken text.
   */
  private val `homeTabIcon`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Home,
          contentDescription = null
      )
  }

  private val `contactsTabIcon`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Person,
          contentDescription = null
      )
  }

  private val `contactsTabLabel`: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.tab_contacts)
      )
  }

  private val `campaignsTabLabel`: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.tab_campaigns)
      )
  }

  /**
   * The auto-mirrored Send icon flips in right-to-left layouts, so the arrow follows reading
   * direction.
   */
  private val `campaignsTabIcon`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.AutoMirrored.Default.Send,
          contentDescription = null
      )
  }

  private val `inboundTabLabel`: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.tab_inbound)
      )
  }

  private val `inboundTabIcon`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Email,
          contentDescription = null
      )
  }

  private val `settingsTabLabel`: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.tab_settings)
      )
  }

  private val `settingsTabIcon`: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Settings,
          contentDescription = null
      )
  }

  private val `serverUrlLabel`: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.server_url)
      )
  }

  private val `emailLabel`: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.email)
      )
  }

  private val `passwordLabel`: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.password)
      )
  }

  private val `passwordSpaceWarning`: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.password_space_warning),
          color = statusWarn
      )
  }

  /**
   * Button content slots take a RowScope receiver, which is why these text lambdas are typed
   * RowScope.() -> Unit. A plain () -> Unit would not fit that parameter.
   */
  private val `loginButtonText`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.login_button)
      )
  }

  private val `permButtonText`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.perm_button)
      )
  }

  private val `pairCodeOptionalLabel`: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.pair_code_optional)
      )
  }

  private val `pairButtonText`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.pair_button)
      )
  }

  private val `logoutButtonText`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.logout)
      )
  }

  private val `gwStartButtonText`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.gw_start)
      )
  }

  private val `gwStopButtonText`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.gw_stop)
      )
  }

  private val `batteryOptButtonText`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.battery_opt_button)
      )
  }

  private val `unpairLocalButtonText`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.unpair_local)
      )
  }

  /**
   * This shows the same perm_button string as permButtonText but is a separate instance. Changing
   * one string id leaves the other unchanged.
   */
  private val `permOutlinedButtonText`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.perm_button)
      )
  }

  private val `updateButtonText`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.update_button)
      )
  }

  /**
   * The size is in sp, so it still scales with the user's font-size setting.
   */
  private val `updateCheckTextButtonText`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.update_check),
          fontSize = 13.sp
      )
  }

  /**
   * Every getter returns the stored instance and never builds a new lambda. Two calls therefore
   * yield identical objects.
   */
  fun `getLambda$1825933254$app`(): @Composable () -> Unit = `appContent`

  fun `getLambda$_302873138$app`(): @Composable () -> Unit = `themedApp`

  fun `getLambda$_1769592888$app`(): @Composable () -> Unit = `homeTabLabel`

  fun `getLambda$_487783701$app`(): @Composable () -> Unit = `homeTabIcon`

  fun `getLambda$_1257632286$app`(): @Composable () -> Unit = `contactsTabIcon`

  fun `getLambda$_420647041$app`(): @Composable () -> Unit = `contactsTabLabel`

  fun `getLambda$158119104$app`(): @Composable () -> Unit = `campaignsTabLabel`

  fun `getLambda$_678866141$app`(): @Composable () -> Unit = `campaignsTabIcon`

  fun `getLambda$736885249$app`(): @Composable () -> Unit = `inboundTabLabel`

  fun `getLambda$_100099996$app`(): @Composable () -> Unit = `inboundTabIcon`

  fun `getLambda$1315651394$app`(): @Composable () -> Unit = `settingsTabLabel`

  fun `getLambda$478666149$app`(): @Composable () -> Unit = `settingsTabIcon`

  fun `getLambda$_1115481296$app`(): @Composable () -> Unit = `serverUrlLabel`

  fun `getLambda$_759180885$app`(): @Composable () -> Unit = `emailLabel`

  fun `getLambda$560073940$app`(): @Composable () -> Unit = `passwordLabel`

  fun `getLambda$1007480453$app`(): @Composable () -> Unit = `passwordSpaceWarning`

  fun `getLambda$_1031207019$app`(): @Composable RowScope.() -> Unit = `loginButtonText`

  fun `getLambda$_1650273648$app`(): @Composable RowScope.() -> Unit = `permButtonText`

  fun `getLambda$_1473892511$app`(): @Composable () -> Unit = `pairCodeOptionalLabel`

  fun `getLambda$_898002229$app`(): @Composable RowScope.() -> Unit = `pairButtonText`

  fun `getLambda$_786376951$app`(): @Composable RowScope.() -> Unit = `logoutButtonText`

  fun `getLambda$_441821156$app`(): @Composable RowScope.() -> Unit = `gwStartButtonText`

  fun `getLambda$_1725156239$app`(): @Composable RowScope.() -> Unit = `gwStopButtonText`

  fun `getLambda$1437906075$app`(): @Composable RowScope.() -> Unit = `batteryOptButtonText`

  fun `getLambda$1974265237$app`(): @Composable RowScope.() -> Unit = `unpairLocalButtonText`

  fun `getLambda$_1959440056$app`(): @Composable RowScope.() -> Unit = `permOutlinedButtonText`

  fun `getLambda$1746498377$app`(): @Composable RowScope.() -> Unit = `updateButtonText`

  fun `getLambda$_279643498$app`(): @Composable RowScope.() -> Unit = `updateCheckTextButtonText`
}
