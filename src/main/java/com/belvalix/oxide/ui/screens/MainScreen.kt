/*
 * Builds the app's root UI: theme, navbar and anti-cheat flags are read from the state manager as
 * Compose state, the theme wraps everything, and a navigation graph starts at the splash route.
 * Screens get lambdas rather than the controller, so every route change goes through the single
 * controller created here. Settings toggles write back through the state manager inside
 * coroutines, and the new values arrive through the same flows to trigger recomposition. When
 * enabled, a navbar is drawn over the graph and drives the same back stack.
 */
package com.belvalix.oxide.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.belvalix.oxide.data.local.StateManager
import com.belvalix.oxide.ui.Routes
import com.belvalix.oxide.ui.component.ExpandableNavbar
import com.belvalix.oxide.ui.theme.OxideTheme
import kotlinx.coroutines.launch

@Composable
fun MainScreen(stateManager: StateManager) {
    // These initial values apply until each flow emits, so the first frame is dark, navbar hidden
    // and anti-cheat on, even if the stored values differ.
    val isDarkTheme by stateManager.isDarkTheme.collectAsState(initial = true)
    val isNavbarVisible by stateManager.isNavbarVisible.collectAsState(initial = false)
    val isAntiCheatEnabled by stateManager.antiCheatEnabled.collectAsState(initial = true)
    // The scope is tied to this composition, so a pending settings write is cancelled if
    // MainScreen leaves the composition.
    val scope = rememberCoroutineScope()

    // One controller is shared by the NavHost and the navbar, so back and menu actions from either
    // act on the same back stack.
    val navController = rememberNavController()
    OxideTheme(darkTheme = isDarkTheme) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                NavHost(
                    navController = navController,
                    startDestination = Routes.Splash.route
                ) {
                    composable(Routes.Splash.route) {
                        SplashScreen {
                            navController.navigate(Routes.Menu.route) {
                                // Removing the splash entry inclusively means pressing back on the
                                // menu leaves the graph instead of replaying the splash.
                                popUpTo(Routes.Splash.route) { inclusive = true }
                            }
                        }
                    }
                    composable(Routes.Menu.route) {
                        MenuScreen(
                            onNavigate = { route ->
                                navController.navigate(route.route)
                            }
                        )
                    }
                    // The selected id becomes a path segment, so a quiz with id 42 yields the
                    // QuizTaker route plus "/42", matching the pattern declared for that route
                    // below.
                    composable(Routes.PublicQuiz.route) {
                        PublicQuizScreen(
                            onQuizSelect = { quizId ->
                                navController.navigate("${Routes.QuizTaker.route}/$quizId")
                            }
                        )
                    }
                    // Picking a quiz opens the private taker route, while beginning opens the
                    // participant info form.
                    composable(Routes.PrivateQuiz.route) {
                        PrivateQuizScreen(
                            onQuizSelect = { quizId ->
                                navController.navigate("${Routes.PrivateQuizTaker.route}/$quizId")
                            },
                            onBegin = {
                                navController.navigate(Routes.ParticipantInfo.route)
                            }
                        )
                    }
                    composable(Routes.Settings.route) {
                        SettingsScreen(
                            onNavigate = { route ->
                                navController.navigate(route.route)
                            },
                            onBack = {
                                navController.popBackStack()
                            },
                            isDarkTheme = isDarkTheme,
                            onThemeChange = { isDark ->
                                scope.launch {
                                    // The toggle does not flip isDarkTheme directly; the theme
                                    // changes only once the stored value is emitted back through
                                    // the flow.
                                    stateManager.setDarkTheme(isDark)
                                }
                            },
                            isNavbarVisible = isNavbarVisible,
                            onNavbarVisibilityChange = { isVisible ->
                                scope.launch {
                                    stateManager.setNavbarVisibility(isVisible)
                                }
                            },
                            isAntiCheatEnabled = isAntiCheatEnabled,
                            onAntiCheatChange = { enabled ->
                                scope.launch {
                                    stateManager.setAntiCheatEnabled(enabled)
                                }
                            }
                        )
                    }
                    // Unlike the other destinations, this screen receives the state manager itself
                    // rather than callbacks.
                    composable(Routes.ParticipantInfo.route) {
                        ParticipantInfoScreen(
                            stateManager = stateManager,
                            onBack = {
                                navController.popBackStack()
                            }
                        )
                    }
                    composable(
                        route = "${Routes.QuizTaker.route}/{quizId}",
                        arguments = listOf(
                            navArgument("quizId") {
                                // The argument is read back as a string by name, so this name must
                                // match the placeholder in the route.
                                type = NavType.StringType
                            }
                        )
                    ) { backStackEntry ->
                        val quizId = backStackEntry.arguments?.getString("quizId")
                        // If the argument is absent, the destination renders nothing rather than a
                        // screen with an empty id.
                        quizId?.let {
                            QuizTakerScreen(
                                quizId = it,
                                onBack = {
                                    navController.popBackStack()
                                },
                                isDarkTheme = isDarkTheme
                            )
                        }
                    }
                    composable(
                        route = "${Routes.PrivateQuizTaker.route}/{quizId}",
                        arguments = listOf(
                            navArgument("quizId") {
                                type = NavType.StringType
                            }
                        )
                    ) { backStackEntry ->
                        val quizId = backStackEntry.arguments?.getString("quizId")
                        quizId?.let {
                            // The same screen as the public route, switched to private mode by the
                            // flag.
                            QuizTakerScreen(
                                quizId = it,
                                isPrivate = true,
                                onBack = {
                                    navController.popBackStack()
                                },
                                isDarkTheme = isDarkTheme
                            )
                        }
                    }
                }

                // The navbar is declared after the NavHost inside the Box, so it is drawn on top
                // of the current screen.
                if (isNavbarVisible) {
                    ExpandableNavbar(
                        modifier = Modifier.align(Alignment.BottomStart),
                        onBack = { navController.popBackStack() },
                        onMenu = {
                            // Replace the existing menu entry instead of stacking a new one
                            navController.navigate(Routes.Menu.route) {
                                // Popping Menu inclusively also removes every entry above it, so a
                                // stack ending Menu, PublicQuiz, QuizTaker ends with a single
                                // fresh Menu.
                                popUpTo(Routes.Menu.route) { inclusive = true }
                            }
                        }
                    )
                }
            }
        }
    }
}
