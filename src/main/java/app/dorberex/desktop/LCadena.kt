package app.dorberex.desktop

import app.dorberex.protocol.CadenaFila
import app.dorberex.protocol.CadenaNodo

/** Un eslabón de una CADENA de tareas en la lista.
 *
 * - `row` null = nodo sin sesión asociada.
 * - `relacion`: cómo se relaciona el nodo con la cadena.
 * - `miga`: ruta opcional hacia el nodo.
 * - `padre`: línea corta opcional sobre el padre.
 * - `first`: si es el primer eslabón de su cadena.
 * - `via`: texto «vía X» o vacío. */
data class LCadena(
    override val key: String,
    val fila: CadenaFila,
    val nodo: CadenaNodo,
    val row: LSession?,
    val relacion: String,
    val miga: String?,
    val padre: String?,
    val first: Boolean,
    val via: String = "",
) : LItem
