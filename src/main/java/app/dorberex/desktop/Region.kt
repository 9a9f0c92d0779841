package app.dorberex.desktop

/** The focus regions of the desktop window. */
enum class Region { Sidebar, List, Now, Strip, Messages, Terminal, Field, Palette }
