/*
 * Chooses the app's top screen from the Session view model: a loading page while the session
 * restores, the login form while signed out, and otherwise the SignedIn router. SignedIn keeps the
 * current Route, the selected tab index and an album version counter in remembered state. Screens
 * never navigate themselves; they call lambdas that assign route, and parentOf decides where back
 * leads. Any route other than Tabs replaces the whole bottom-bar scaffold, and WithHeader adds a
 * back arrow and title for screens that draw no header. Because this state lives in remember, it
 * starts over whenever SignedIn leaves composition, for example when the session signs out.
 */
package com.nb.hicici

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.HiciciTheme
import com.nb.hicici.ui.theme.MmBackground
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimarySoft

/** The bottom bar's top-level screens, in their order there. */
private val TABS = listOf("首页" to Icons.Filled.Home, "作品" to Icons.Filled.Favorite, "记录" to Icons.Filled.List, "我的" to Icons.Filled.Face)

/** The whole app: the session's restore, the login form while signed out, and the signed-in routes. */
@Composable
fun AppScaffold() {
    HiciciTheme {
        // viewModel() returns the Session scoped to the nearest ViewModelStoreOwner, so the same
        // instance survives recomposition of this function.
        val session: Session = viewModel()
        Surface(Modifier.fillMaxSize(), color = MmBackground) {
            when {
                // Restoring is checked before isSignedIn, so the login form is not shown while the
                // session is still being restored.
                session.isRestoring -> PageLoading()
                !session.isSignedIn -> LoginScreen(session)
                else -> SignedIn(session)
            }
        }
    }
}

/** Where back leads from [route]: the screen it was opened from; null on the tabs. */
private fun parentOf(route: Route): Route? = when (route) {
    // Tabs is the root. Returning null here makes back() keep the current route.
    Route.Tabs -> null
    is Route.AlbumDetail -> if (route.fromList) Route.AlbumList else Route.Tabs
    // These pages are opened from SettingsScreen's callbacks, so back returns to Settings.
    Route.Privacy, Route.Terms, Route.About -> Route.Settings
    else -> Route.Tabs
}

@Composable
private fun SignedIn(session: Session) {
    // Held by remember, not rememberSaveable, so the route starts at the tabs whenever SignedIn is
    // composed anew.
    var route by remember { mutableStateOf<Route>(Route.Tabs) }
    // The index into TABS. It is kept separate from route, so coming back to Tabs shows the tab
    // that was open before.
    var tab by remember { mutableIntStateOf(0) }
    // Bumped when the album list changes the albums, so the works screen reloads its strip.
    var albumsVersion by remember { mutableIntStateOf(0) }
    // Falls back to the current route when parentOf gives null, so back on the tabs changes
    // nothing.
    val back = { route = parentOf(route) ?: route }
    // Enabled only away from the tabs. On the tabs, a back press passes to the system instead of
    // being swallowed by the no-op back.
    BackHandler(enabled = route != Route.Tabs) { back() }

    // Binding route to a val lets the branches smart-cast to Create, Detail and the other routes.
    // A delegated var cannot be smart-cast.
    when (val current = route) {
        Route.Tabs -> Scaffold(
            containerColor = MmBackground,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                NavigationBar(containerColor = Color.White) {
                    // Each pair is destructured into label and icon. The index i is what tab
                    // stores and what the when below switches on.
                    TABS.forEachIndexed { i, (label, icon) ->
                        NavigationBarItem(
                            selected = tab == i,
                            onClick = { tab = i },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MmPrimary, selectedTextColor = MmPrimary,
                                indicatorColor = MmPrimarySoft, unselectedIconColor = MmOnSurfaceVariant,
                                unselectedTextColor = MmOnSurfaceVariant,
                            ),
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // The indices follow the order of TABS. Any value past 2 falls through to
                // StudioScreen.
                when (tab) {
                    0 -> HomeScreen(
                        session,
                        onTemplate = { route = Route.TemplateCreate(it) },
                        onKind = { route = Route.Create(it) },
                        onLuckyDraw = { route = Route.LuckyDraw },
                    )
                    1 -> ManageScreen(
                        session,
                        albumsVersion = albumsVersion,
                        onOpenTask = { route = Route.Detail(it) },
                        onOpenAlbum = { route = Route.AlbumDetail(it) },
                        onOpenAlbumList = { route = Route.AlbumList },
                    )
                    2 -> TaskListScreen(session, onOpen = { route = Route.Detail(it) })
                    else -> StudioScreen(
                        session,
                        onTopUp = { route = Route.TopUp },
                        onFeedback = { route = Route.Feedback },
                        onSettings = { route = Route.Settings },
                    )
                }
            }
        }
        is Route.Create -> WithHeader(current.kind.title, back) {
            // On success the route is replaced by the new task's detail. Back from that detail
            // goes to the tabs, not back to this form.
            CreateScreen(session, kind = current.kind, template = null, onCreated = { route = Route.Detail(it) })
        }
        is Route.TemplateCreate -> WithHeader(current.template.title, back) {
            // kind is passed as null here, so CreateScreen takes the task type and cost from the
            // template.
            CreateScreen(session, kind = null, template = current.template, onCreated = { route = Route.Detail(it) })
        }
        is Route.Detail -> WithHeader("任务详情", back) { TaskDetailScreen(current.taskId, session) }
        // These screens draw their own header, so they receive back directly and are not wrapped
        // in WithHeader.
        Route.Privacy -> PrivacyScreen(onBack = back)
        Route.Terms -> TermsScreen(onBack = back)
        Route.About -> AboutScreen(onBack = back)
        Route.Feedback -> FeedbackScreen(session, onBack = back)
        Route.Settings -> SettingsScreen(
            session,
            onBack = back,
            onTerms = { route = Route.Terms },
            onPrivacy = { route = Route.Privacy },
            onAbout = { route = Route.About },
        )
        Route.TopUp -> WithHeader("表情豆充值", back) { TopUpScreen(session) }
        is Route.AlbumDetail -> AlbumDetailScreen(current.album, session, onBack = back)
        // Albums opened from here are marked fromList, so parentOf sends back to this list.
        Route.AlbumList -> AlbumListScreen(
            session,
            onBack = back,
            onOpenAlbum = { route = Route.AlbumDetail(it, fromList = true) },
            onAlbumsChanged = { albumsVersion++ },
        )
        // A created draw also replaces the route with the task detail, whose back leads to the
        // tabs.
        Route.LuckyDraw -> WithHeader("幸运抽卡", back) {
            LuckyDrawScreen(session, onCreated = { route = Route.Detail(it) })
        }
    }
}

/** A route whose screen draws no header of its own: a [PageHeader] with a back arrow and [title]. */
@Composable
private fun WithHeader(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // In a Column, the fillMaxSize Box gets the height the header leaves, so each wrapped screen
    // is bounded below the header.
    Column(Modifier.fillMaxSize()) {
        PageHeader {
            // The button is fixed at 36 dp to fit the header row.
            IconButton(onClick = onBack, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = MmPrimary)
            }
            PageHeaderTitle(title)
        }
        Box(Modifier.fillMaxSize()) { content() }
    }
}
