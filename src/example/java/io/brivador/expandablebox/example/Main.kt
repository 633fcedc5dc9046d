/*
 * A short example: one window holding an ExpandableBox whose header shows the scope's progress and
 * states, above a list of numbered rows that drives the box through nested scroll.
 */
package io.brivador.expandablebox.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import io.brivador.expandablebox.ExpandableBox

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "ExpandableBox") {
        // At the window's bottom, so that a swipe up (the default direction) raises the box.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            ExpandableBox(foldHeight = 120.dp, halfExpandHeight = 300.dp, expandHeight = 500.dp) {
                val header = "progress %.2f  %s  (settled at %s)".format(progress, progressState, completedState)
                Column(Modifier.background(Color(0xFFE3F2FD))) {
                    BasicText(
                        header,
                        Modifier.fillMaxWidth().background(Color(0xFF1565C0)).padding(24.dp),
                        style = TextStyle(color = Color.White)
                    )
                    LazyColumn {
                        items(50) { BasicText("Row $it", Modifier.fillMaxWidth().padding(12.dp)) }
                    }
                }
            }
        }
    }
}
