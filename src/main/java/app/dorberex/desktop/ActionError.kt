package app.dorberex.desktop

/**
 * Un error de acción para mostrar, con lo que hay que hacer para volver a intentar.
 */
class ActionError(
    val text: String,
    val retry: () -> Unit,
)
