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
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "sprint") {
        composable("sprint") {
            SprintHomeScreen(onBrowseProtocols = { nav.navigate("home") })
        }
        composable("home") {
            HomeScreen(onCertifyCourse = { nav.navigate("certify") }, onStartBeep = { nav.navigate("protocol") })
        }
        composable("certify") {
            // Both callbacks pop back to home, where the beep test starts.
            CertifyCourseScreen(onBack = { nav.popBackStack() }, onGoToBeepTest = { nav.popBackStack() })
        }
        composable("protocol") {
            ProtocolPickerScreen(onNext = { nav.navigate("room") }, onBack = { nav.popBackStack() })
        }
        composable("room") {
            RoomSetupScreen(onConfirm = { nav.navigate("run") }, onBack = { nav.popBackStack() })
        }
        composable("run") {
            // Popping up to "home" (not inclusive) clears run, room and protocol, so Back from the
            // result returns to home. Both callbacks behave the same.
            RunScreen(onFinish = { nav.navigate("result") { popUpTo("home") } }, onBackToHome = { nav.navigate("result") { popUpTo("home") } })
        }
        composable("result") {
            // Popping "home" inclusively before navigating to it leaves a single home entry above
            // sprint, not a duplicate.
            ResultScreen(onDone = { nav.navigate("home") { popUpTo("home") { inclusive = true } } })
        }
    }
}
