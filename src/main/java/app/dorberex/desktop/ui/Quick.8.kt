package app.dorberex.desktop.ui
