package com.fendeno.jukebox.ui

import com.fendeno.jukebox.library.Node
import com.fendeno.jukebox.recorder.Take

import java.io.File

/** Estado da tela EDITAR (um cartao): takes, selecao e controle de gravacao. */
data class EditState(
    val node: Node,
    val title: String,
    val takes: Map<String, List<Take>> = emptyMap(),
    val selected: Map<String, File?> = emptyMap(),
    val recordingMarker: String? = null, // marker sendo gravado (null = parado)
)
