package com.lanlavel

/** Holds stacked raw data and its file name until it is taken or cleared. */
object StackedRawDataHolder {
    private var data: ByteArray? = null
    private var fileName: String = ""

    fun set(stackedData: ByteArray, name: String) { data = stackedData; fileName = name }
    fun get(): ByteArray? = data
    fun getFileName(): String = fileName
    /**
     * Returns the current pair and resets both, so a second take yields null and an empty name.
     */
    fun take(): Pair<ByteArray?, String> { val d = data; val n = fileName; data = null; fileName = ""; return d to n }
    fun clear() { data = null; fileName = "" }
}
