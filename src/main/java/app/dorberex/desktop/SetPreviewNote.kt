package app.dorberex.desktop

/** Pone una explicación sobre la previa. */
internal fun OpenPreview.setNote(why: String) {
    // Replaces any earlier note; the preview state is left as it was.
    note = why
}
