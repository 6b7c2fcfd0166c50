/*
 * Wires the app's screens into one Compose navigation host that starts at the sprint screen and
 * leads through home, protocol picker, room setup, run and result, with certification as a side
 * branch. Each screen gets lambdas that push or pop routes on one shared controller.
 */
package com.pelbevio.beep.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.pelbevio.beep.sprint.SprintHomeScreen
import com.pelbevio.beep.ui.CertifyCourseScreen
import com.pelbevio.beep.ui.HomeScreen
import com.pelbevio.beep.ui.ProtocolPickerScreen
import com.pelbevio.beep.ui.ResultScreen
import com.pelbevio.beep.ui.RoomSetupScreen
import com.pelbevio.beep.ui.RunScreen

@Composable
fun BeepNavGraph() {
    // Remembered so the back stack survives recomposition.
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = Routes.SPRINT) {
        composable(Routes.SPRINT) {
            SprintHomeScreen(onBrowseProtocols = { nav.navigate(Routes.HOME) })
        }
        composable(Routes.HOME) {
            HomeScreen(onCertifyCourse = { nav.navigate(Routes.CERTIFY) }, onStartRoom = { nav.navigate(Routes.PROTOCOL) })
        }
        composable(Routes.CERTIFY) {
            CertifyCourseScreen(onSaved = { nav.popBackStack() }, onBack = { nav.popBackStack() })
        }
        composable(Routes.PROTOCOL) {
            ProtocolPickerScreen(onContinue = { nav.navigate(Routes.ROOM) }, onBack = { nav.popBackStack() })
        }
        composable(Routes.ROOM) {
            RoomSetupScreen(onStartRun = { nav.navigate(Routes.RUN) }, onBack = { nav.popBackStack() })
        }
        composable(Routes.RUN) {
            // Finishing and aborting both open the result screen after popping protocol, room and
            // run off the stack, so Back from results returns to home.
            RunScreen(onFinished = { nav.navigate(Routes.RESULT) { popUpTo(Routes.HOME) } }, onAbort = { nav.navigate(Routes.RESULT) { popUpTo(Routes.HOME) } })
        }
        composable(Routes.RESULT) {
            // Inclusive popping removes the old home entry before pushing a fresh one, leaving
            // only one home above sprint.
            ResultScreen(onHome = { nav.navigate(Routes.HOME) { popUpTo(Routes.HOME) { inclusive = true } } })
        }
    }
}
