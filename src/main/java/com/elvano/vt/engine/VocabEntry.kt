package com.elvano.vt.engine

/** 一个词条：规范名 + 可识别的别名 + 默认单位。 */
data class VocabEntry(val name: String, val aliases: List<String>, val defaultUnit: String)
