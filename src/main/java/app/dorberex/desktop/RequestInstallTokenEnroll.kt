package app.dorberex.desktop

import app.dorberex.protocol.OrgView

/** Pide a las organizaciones el token de alta de la organización de `v`. */
internal suspend fun AppState.requestInstallTokenEnroll(v: OrgView) = orgs.enrollToken(v.org)
