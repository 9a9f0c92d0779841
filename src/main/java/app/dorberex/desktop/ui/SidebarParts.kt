/*
 * Holds fixed composable lambdas for the sidebar: a clipped amber dot, text labels in T.body, and
 * icons drawn through Ico in C.muted. Each is a top-level val, so every composition reuses the
 * same lambda instance.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.C

/** Punto redondo ámbar de 8 dp. */
internal val amberDot: @Composable () -> Unit = {
    Box(Modifier.size(8.dp).clip(R.full).background(C.amber))
}

/**
 * Labels hold only text and style; any click handling must come from where they are placed.
 */
internal val searchOrgsLabel: @Composable () -> Unit = {
    Text("Buscar mis otras organizaciones", style = T.body)
}

internal val signOutLabel: @Composable () -> Unit = {
    Text("Salir de la cuenta", style = T.body)
}

internal val googleSignInLabel: @Composable () -> Unit = {
    Text("Entrar con Google", style = T.body)
}

/** Iconos de la barra lateral, en el color apagado. */
internal val peopleIcon: @Composable () -> Unit = {
    Ico(Icons.people, C.muted)
}

/**
 * Shares C.muted with peopleIcon, keeping the icons one tint.
 */
internal val helpIcon: @Composable () -> Unit = {
    Ico(Icons.help, C.muted)
}

internal val pencilIcon: @Composable () -> Unit = {
    Ico(Icons.pencil, C.muted)
}
